/*
 * Sizes an ImageView so its box follows the drawable's aspect ratio. The constructor reads the
 * adjust directions and an optional ancestor cap from XML attributes once. onMeasure then takes
 * the offered size minus padding and, if asked, shrinks that target to a fraction of the named
 * ancestor's size. It passes super.onMeasure exact specs derived from the drawable's intrinsic
 * size. When there is no drawable, no direction or no usable intrinsic size, the parent's specs
 * pass through unchanged.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio along the directions chosen by the
 * aspectAdjust attribute. It can also cap its size at a fraction of a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Set by bit 0x01 of aspectAdjust. When only this bit is set, the width comes from the spec
     * and the height is derived from it.
     */
    private final boolean adjustWidth;
    /**
     * Set by bit 0x02 of aspectAdjust. When only this bit is set, the height comes from the spec
     * and the width is derived. A value of 3 sets both bits, and the drawable is then fitted
     * inside the target box.
     */
    private final boolean adjustHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        final int direction = a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0);
        adjustWidth = (direction & 0x01) == 0x01;
        adjustHeight = (direction & 0x02) == 0x02;

        // NO_ID means no ancestor is named. Both ratios default to 1, and the ancestor cap below only
        // applies when a ratio differs from 1.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectAncestor, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectAncestorWidthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectAncestorHeightRatio, 1);

        // The TypedArray is released only after all five values have been copied into fields,
        // since it can't be read after recycle.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int extraWidth = getPaddingLeft() + getPaddingRight();
        final int extraHeight = getPaddingTop() + getPaddingBottom();

        // The content box offered by the parent is the spec size minus padding, kept as a double
        // so the scale math below doesn't truncate. It is negative when padding exceeds the
        // offered size.
        double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
        double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - extraHeight;
        // Limit the target size by a fraction of the size of the given ancestor view
        if(parentViewId != View.NO_ID && (widthRatio!=1 || heightRatio!=1)) {
            View parentView = (View)getParent();
            while(parentView != null) {
                if(parentView.getId()==parentViewId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if(layoutParams != null) {
                        // A positive layout width is a fixed pixel size and is used directly.
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
                        // measured width is used instead. Example: a width of 1000, a ratio of 0.5
                        // and 20 of padding give a cap of 480.
                        double parentWidth = layoutParams.width > 0 ? (layoutParams.width*widthRatio)-extraWidth : (parentView.getMeasuredWidth()*widthRatio)-extraWidth;
                        double parentHeight = layoutParams.height > 0 ? (layoutParams.height*heightRatio)-extraHeight : (parentView.getMeasuredHeight()*heightRatio)-extraHeight;
                        // The cap only lowers a target, and only when the cap is positive. A ratio
                        // of 0 or an ancestor not yet measured leaves the target as offered.
                        targetHeight = (parentHeight>0 && targetHeight>parentHeight) ? parentHeight : targetHeight;
                        targetWidth = (parentWidth>0 && targetWidth>parentWidth) ? parentWidth : targetWidth;
                    }
                    // The search stops at the first ancestor with the matching id, even when that
                    // ancestor has no layout params.
                    break;
                }
                parentView = (View) parentView.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null)
        {
            if (adjustWidth && adjustHeight)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicWidth>0 && intrinsicHeight>0)
                {
                    // Math.abs keeps each scale positive when padding has made a target negative.
                    double ratioWidth = Math.abs(targetWidth / intrinsicWidth);
                    double ratioHeight = Math.abs(targetHeight / intrinsicHeight);

                    // The smaller scale keeps the whole drawable inside the target. Example: a
                    // 300x400 target and a 100x200 drawable give scales of 3 and 2, so the view
                    // becomes 200x400 plus padding.
                    double ratio = Math.min(ratioWidth, ratioHeight);

                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because measure specs include it.
                    int width = (int)(intrinsicWidth * ratio + 0.5) + extraWidth;
                    int height = (int)(intrinsicHeight * ratio + 0.5) + extraHeight;

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    );
                }
                else
                {
                    // A drawable without an intrinsic size, such as a color, reports -1 and gives
                    // no ratio, so the parent's specs are used as they are.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth>0)
                {
                    double intrinsicHeight = d.getIntrinsicHeight();

                    // The height follows the target width at the drawable's ratio, plus top and
                    // bottom padding. Example: a target width of 300 and a 100x50 drawable give
                    // 150 plus padding. The width spec is passed on unchanged.
                    targetHeight = (int)(targetWidth * intrinsicHeight / intrinsicWidth + 0.5) + extraHeight;

                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)targetHeight, MeasureSpec.EXACTLY)
                    );
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight)
            {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight>0)
                {
                    double intrinsicWidth = d.getIntrinsicWidth();

                    // The width follows the target height at the drawable's ratio, plus left and
                    // right padding. The height spec is passed on unchanged.
                    int targetWidth2 = (int)(intrinsicWidth * targetHeight / intrinsicHeight + 0.5) + extraWidth;

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(targetWidth2, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
