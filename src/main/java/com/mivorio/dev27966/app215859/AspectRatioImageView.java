/*
 * Sizes an ImageView so that its drawable keeps its shape. The constructor reads the mode bits,
 * the size container and the ratios from XML attributes once. While measuring, the view works out
 * the space inside its padding and can cap that space at a fraction of a named ancestor's size. It
 * then scales the drawable's intrinsic size to fit and passes exact specs to ImageView.onMeasure.
 * With no drawable, no usable intrinsic size or no mode bits set, the incoming specs go to
 * ImageView unchanged.
 */
package com.mivorio.dev27966.app215859;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;    // If true, calculate height proportionally from width
    private final boolean widthFromHeight;    // If true, calculate width proportionally from height
    private final double widthRatio;          // Fraction of the container's width the image may use
    private final double heightRatio;         // Fraction of the container's height the image may use
    private final int containerId;            // Id of the ancestor view whose size limits the image, or -1

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The attributes are read against the default style passed in, and the array is recycled
        // at the end of the constructor. Each field is final, so the mode and the limits cannot
        // change after inflation.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMode is a bit set. 0x1 derives height from width, 0x2 derives width from height,
        // and both (3) fit the image inside both limits. The default 0 leaves normal ImageView
        // measuring.
        this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0x0) & 0x1) == 0x1;
        this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0x0) & 0x2) == 0x2;
        this.containerId = a.getResourceId(R.styleable.AspectRatioImageView_sizeContainer, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // This is the spec size without its padding, whatever the spec mode is. It can go negative
        // when the padding is larger than the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // The ancestor lookup runs only when a container is named and at least one ratio differs
        // from 1. With both ratios at 1 the container does not limit the size.
        if (containerId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent p = getParent();
            View parent;
            // the topmost parent is not a View, so stop there
            while (p instanceof View) {
                parent = (View) p;
                if (parent.getId() == containerId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive layout width, which is a fixed size, wins over the measured
                        // width. MATCH_PARENT and WRAP_CONTENT are negative, so those fall back to
                        // the measured size. Example: measured width 1000, widthRatio 0.5 and
                        // hPadding 20 give a maxWidth of 480.
                        double maxWidth = ((params.width > 0) ? params.width : parent.getMeasuredWidth()) * widthRatio - hPadding;
                        double maxHeight;
                        if (params.height > 0) {
                            maxHeight = params.height * heightRatio - vPadding;
                        } else {
                            maxHeight = parent.getMeasuredHeight() * heightRatio - vPadding;
                        }

                        // A cap that is zero or negative is ignored, for example when the
                        // container has not been measured yet. A cap only ever shrinks the space.
                        // Example: a spec width of 800 leaves 780 available, and the cap cuts that
                        // to 480.
                        if (maxWidth > 0  && availableWidth > maxWidth)
                            availableWidth = maxWidth;

                        if (maxHeight > 0 && availableHeight > maxHeight)
                            availableHeight = maxHeight;
                    }
                    // The search stops at the first ancestor with a matching id, even when that
                    // ancestor has no layout params.
                    break;
                }
                p = parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to plain
                // ImageView measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Math.abs keeps the scale positive when the padding has made the available
                    // size negative.
                    double scalex = Math.abs(availableWidth / intrinsicWidth);
                    double scaley = Math.abs(availableHeight / intrinsicHeight);
                    // use the smaller scale so the image fits in both directions
                    double scale = Math.min(scalex, scaley);
                    // Adding 0.5 before the cast rounds to the nearest pixel. Example: a 200x100
                    // drawable in 480x300 of space gives scales of 2.4 and 3, so the scale is 2.4
                    // and the result is 480x240, plus padding, measured EXACTLY.
                    int newWidth = (int)(intrinsicWidth * scale + 0.5);
                    int newHeight = (int)(intrinsicHeight * scale + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newHeight + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec passes through unchanged, and only the height is forced.
                    // Example: a 200x100 drawable with 480 px available gives a height of 240 plus
                    // vPadding.
                    int newHeight = (int)((d.getIntrinsicHeight() * availableWidth / intrinsicWidth) + 0.5);

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // This mirrors the height-from-width case. Example: a 200x100 drawable with
                    // 300 px of height available gives a width of 600 plus hPadding.
                    int newWidth = (int)((d.getIntrinsicWidth() * availableHeight / intrinsicHeight) + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
