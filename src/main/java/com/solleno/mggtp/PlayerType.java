/*
 * Has a single constant, so every valid PLAYER_TYPE value is 0.
 */
package com.solleno.mggtp;

/**
 * How AudioService plays. The screens send it as its ordinal in the PLAYER_TYPE extra, so STREAM
 * must stay first (0).
 */
public enum PlayerType {
	STREAM
}
