package com.mivorio.dev27966.app215859;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// PREFER_ARGB_8888 asks for 32-bit pixels with alpha, four bytes each.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
