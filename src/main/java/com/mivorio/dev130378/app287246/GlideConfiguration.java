package com.mivorio.dev130378.app287246;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Glide calls a on this class with its builder; only builder.g is set here, and every other
 * builder setting keeps its default.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Decode images as ARGB_8888 for better quality
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
};
