package com.solleno.mggtp;

/** Holds the styleable attribute sets that views read by index. */
final class Attrs {

	static final class Styleable {

		/** Indices: 0 fit flags, 1 height ratio, 2 relative-to view id, 3 width ratio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
