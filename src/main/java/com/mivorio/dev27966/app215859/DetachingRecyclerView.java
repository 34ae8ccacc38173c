/*
 * Clears its adapter whenever it is detached from a window, so a removed list stops holding its
 * adapter; the three constructors only pass through to RecyclerView.
 */
package com.mivorio.dev27966.app215859;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the views the list is showing.
		swapAdapter(null, true);
	}
}
