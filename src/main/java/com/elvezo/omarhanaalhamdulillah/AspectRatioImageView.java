/*
 * Sizes an image view so its drawable keeps its proportions, optionally inside a box taken from a
 * chosen ancestor view. The constructor reads the styled attributes once into final fields.
 * onMeasure first shrinks the available content size to that ancestor's size times the ratios.
 * Then, by the flag bits, it scales the drawable's intrinsic size to fit and passes EXACTLY specs
 * on to ImageView. With no drawable, no usable intrinsic size or no flag set, measurement goes to
 * ImageView unchanged.
 */
package com.elvezo.omarhanaalhamdulillah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view to help preserve image aspect ratio. Width and height ratios can
 * be specified separately. The width and height will be scaled to keep the
 * source image inside of the bounding box specified by the reference view,
 * an ancestor whose size is scaled by those ratios.
 * <p>
 * The maintain ratio flags select which ratio to preserve:
 * <ul>
 * <li>1 = width</li>
 * <li>2 = height</li>
 * <li>3 = both</li>
 * </ul>
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Multiplier on the reference ancestor's width that gives the bounding box width; defaults to
     * 1.
     */
    private final double widthRatio;
    private final boolean useWidthRatio;
    private final double heightRatio;
    private final boolean useHeightRatio;
    /**
     * -1 when the attribute is absent, which skips the ancestor search in onMeasure.
     */
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray must be recycled after the last read, as done below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int maintainRatio = a.getInt(R.styleable.AspectRatioImageView_aspectMaintainRatio, 0);
        // Bit tests on the flag value: 3 sets both flags, while the default 0 sets neither, so
        // onMeasure falls through to ImageView.
        useWidthRatio = (maintainRatio & 1) == 1;
        useHeightRatio = (maintainRatio & 2) == 2;
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Padding is taken off the bounds so scaling works on the content area, and is added back
        // onto the final sizes.
        int widthFill = (getPaddingLeft() + getPaddingRight());
        int heightFill = (getPaddingTop() + getPaddingBottom());
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthFill;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightFill;

        // The search runs only when an id is set and at least one ratio differs from 1. With both
        // ratios at 1 the box is not applied, even if an id is given.
        if (referenceViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            ViewParent p = getParent();
            // Walks up until a parent that is not a View, such as the view root; if no ancestor
            // matches, the bounds stay as they are.
            while (p instanceof View) {
                View parent = (View) p;

                if (parent.getId() == referenceViewId) {
                    // parent found
                    ViewGroup.LayoutParams parentLayout = parent.getLayoutParams();
                    if (parentLayout != null) {
                        double parentWidth;
                        // A fixed positive layout width wins; MATCH_PARENT (-1) and WRAP_CONTENT
                        // (-2) fall back to the ancestor's last measured width.
                        if (parentLayout.width > 0) {
                            parentWidth = parentLayout.width;
                        } else {
                            parentWidth = parent.getMeasuredWidth();
                        }
                        // Example: ancestor 1000 wide, widthRatio 0.5, padding 20 gives refWidth
                        // 480.
                        double refWidth = parentWidth * widthRatio - widthFill;

                        double parentHeight;
                        if (parentLayout.height > 0) {
                            parentHeight = parentLayout.height;
                        } else {
                            parentHeight = parent.getMeasuredHeight();
                        }
                        double refHeight = parentHeight * heightRatio - heightFill;

                        // The box can only shrink the bounds, never grow them; a non-positive
                        // refWidth, e.g. from an unmeasured ancestor, is ignored.
                        if (refWidth > 0 && maxWidth > refWidth) {
                            maxWidth = refWidth;
                        }

                        if (refHeight > 0 && maxHeight > refHeight) {
                            maxHeight = refHeight;
                        }
                    }
                    // Stops at the first matching ancestor.
                    break;
                }

                p = parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Uses one scale for both sides, the smaller of the two fits. Example: bounds 480x300 and
        // drawable 200x100 give scales 2.4 and 3.0; 2.4 yields 480x240 before padding.
        if (useWidthRatio && useHeightRatio) {
            double originalWidth = d.getIntrinsicWidth();
            double originalHeight = d.getIntrinsicHeight();

            // Drawables without an intrinsic size report -1, so they get default measurement.
            if (originalWidth <= 0 || originalHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Math.abs turns a negative bound, which happens when padding exceeds the spec size,
            // into a positive scale.
            double widthScale = Math.abs(maxWidth / originalWidth);
            double heightScale = Math.abs(maxHeight / originalHeight);
            double scale = Math.min(widthScale, heightScale);

            // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
            widthSpecSize = (int) (originalWidth * scale + 0.5) + widthFill;
            heightSpecSize = (int) (originalHeight * scale + 0.5) + heightFill;

            widthSpecMode = heightSpecMode = MeasureSpec.EXACTLY;

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode),
                    MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode));
        } else if (useWidthRatio) {
            double originalWidth = d.getIntrinsicWidth();

            if (originalWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double originalHeight = d.getIntrinsicHeight();
            // Width-only mode keeps the incoming width spec and derives the height. Example:
            // maxWidth 480 and drawable 200x100 give 240, plus vertical padding.
            double scaledHeight = maxWidth * originalHeight / originalWidth;

            // widthSpecSize holds the computed height here and is used only in the height spec.
            widthSpecSize = (int) (0.5 + scaledHeight) + heightFill;
            heightSpecMode = MeasureSpec.EXACTLY;

            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(widthSpecSize, heightSpecMode));
        } else if (useHeightRatio) {
            double originalHeight = d.getIntrinsicHeight();

            if (originalHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double originalWidth = d.getIntrinsicWidth();
            // Height-only mode mirrors the branch above: the width comes from maxHeight, and
            // heightSpecSize holds it for the width spec.
            double scaledWidth = maxHeight * originalWidth / originalHeight;

            heightSpecSize = (int) (0.5 + scaledWidth) + widthFill;
            widthSpecMode = MeasureSpec.EXACTLY;

            super.onMeasure(MeasureSpec.makeMeasureSpec(heightSpecSize, widthSpecMode), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
