/*
 * Sizes an ImageView to its drawable's intrinsic aspect ratio, optionally capping the space it may
 * use to a fraction of a chosen ancestor's size. The constructor reads the styled attributes once
 * into final fields. onMeasure subtracts padding from the incoming specs, applies the ancestor
 * cap, and then calls super.onMeasure with EXACTLY specs for whichever axes the ratio mode
 * derives. Without a drawable, or when the needed intrinsic size is not positive, measuring passes
 * the original specs to ImageView.
 */
package com.quavebex.gusazmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyle is the default style attribute; the array is recycled right after the last
		// value is read.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjustRatio is a bit set: bit 1 derives height from width, bit 2 derives width from
		// height, and both together fit the drawable inside the available box.
		useWidthRatio = ((attributes.getInt(R.styleable.AspectRatioImageView_adjustRatio, 0) & 1) == 1);
		useHeightRatio = ((attributes.getInt(R.styleable.AspectRatioImageView_adjustRatio, 0) & 2) == 2);
		// View.NO_ID means no ancestor cap, and onMeasure then skips the ancestor search.
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1, and while both are 1 onMeasure skips the ancestor search even
		// if parentId is set.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		attributes.recycle();
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding is taken off the spec sizes so the ratio math works on the content box, and it
		// is added back to every derived size.
		final int hPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int vPadding = this.getPaddingTop() + this.getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    	double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
    	
    	if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
    		ViewParent parent = this.getParent();
    		// Walks up the hierarchy to the first ancestor whose id matches, stopping at the first
    		// parent that is not a View.
    		while (parent instanceof View) {
    			View parentView = (View)parent;
    			if (parentView.getId() == parentId) {
					final ViewGroup.LayoutParams spec = parentView.getLayoutParams();
					if (spec != null) {
						// A fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are negative, so
						// the ancestor's last measured size is used instead. Example: width 1000,
						// widthRatio 0.5, hPadding 20 gives ratioMaxWidth 480.
						final double parentWidth	= (spec.width  > 0) ? spec.width  : parentView.getMeasuredWidth();
						final double parentHeight	= (spec.height > 0) ? spec.height : parentView.getMeasuredHeight();
						final double ratioMaxWidth	= parentWidth * widthRatio - hPadding;
						final double ratioMaxHeight	= parentHeight * heightRatio - vPadding;
						// The cap only ever shrinks the space and is ignored when it is not
						// positive.
						if (ratioMaxWidth > 0 && maxWidth > ratioMaxWidth)   maxWidth = ratioMaxWidth;	
						if (ratioMaxHeight > 0 && maxHeight > ratioMaxHeight) maxHeight = ratioMaxHeight;	
					}
					break;
    			}
    			parent = parentView.getParent();
    		}
    	}

    	final Drawable d = this.getDrawable();
    	if (d != null) {
	    	if (useWidthRatio && useHeightRatio) {
	    		final double w = d.getIntrinsicWidth();
	    		final double h = d.getIntrinsicHeight();
	    		if (w > 0 && h > 0) {
		    		// Example: 600x400 available, drawable 300x100, scales 2 and 4, min 2, content
		    		// 600x200. Math.abs keeps the scale positive when padding exceeds the spec
		    		// size.
		    		final double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
		    		// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
		    		final int width = (int)(w * scale + 0.5) + hPadding;
		    		final int height = (int)(h * scale + 0.5) + vPadding;
		    		super.onMeasure(
		    			MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
		    			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
		    		);
	    		} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	} else if (useWidthRatio) {
	            final double w = d.getIntrinsicWidth();
	            if (w > 0) {
		            final double h = d.getIntrinsicHeight();
		            // Example: maxWidth 480, drawable 200x100 gives height 240 plus vPadding; the
		            // width spec is passed through unchanged.
		            final int height = (int)(maxWidth * h / w + 0.5) + vPadding;
		            super.onMeasure(
		            	widthMeasureSpec, 
		            	MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
		            );
	            } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	} else if (useHeightRatio) {
	            final double h = d.getIntrinsicHeight();
	            if (h > 0) {
		            final double w = d.getIntrinsicWidth();
		            // Mirror of the width case: 300 of height with a 200x100 drawable gives width
		            // 600 plus hPadding.
		            final int width = (int)(maxHeight * w / h + 0.5) + hPadding;
		            super.onMeasure(
    		            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
		            	heightMeasureSpec
	            	);
	            } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
