/*
 * Each stage (loading, expanding and saving) has a running value, one or more outcomes and an
 * error value; saving alone has no cancelled value.
 */
package com.solleno.mggtp;

/**
 * Status of a playlist manager. The managers store it by name() in their preferences and send it
 * in broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
