/*
 * An ImageView whose measured size can follow its drawable's proportions. It first takes the width
 * and height offered by the parent, minus padding, and can cap them at a fraction of the size of a
 * named ancestor. Then it chooses by the aspect-fit flags. With both flags set it scales the
 * drawable to fit inside both bounds. With width only it keeps the width spec and derives the
 * height, and with height only it does the reverse. With no drawable, no flags, or a non-positive
 * intrinsic size, it measures as a plain ImageView.
 */
package com.solleno.mggtp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);		
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFit is read as bit flags: 0x01 sets fitWidth and 0x02 sets fitHeight, so a value
		// of 3 sets both.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x01) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x02) == 2;
		// View.NO_ID means no ancestor is named, so the ancestor search below is skipped.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRelativeTo, View.NO_ID);
		// Both ratios default to 1, and when both stay 1 the ancestor cap is skipped even if an
		// ancestor id is given.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);
		a.recycle();		
	}	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Account for padding.
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double targetWidth = widthSize - horizontalPadding;
		double targetHeight = heightSize - verticalPadding;
		
		// Check if we want to fit relative to a different view...
		if (relativeToId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = getParent();
			// Walks up the parents until one has the matching id or until a non-View parent, the
			// root of the hierarchy, ends the loop.
			while (parent instanceof View) {
				View ancestor = (View)parent;
				if (ancestor.getId() == relativeToId) {
					// Found a matching ancestor.
					ViewGroup.LayoutParams params = ancestor.getLayoutParams();
					if (params != null) {
						// A fixed layout width wins over the measured width. For example,
						// params.width 400, widthRatio 0.5 and horizontal padding 20 give a cap of
						// 180.
						double width = (params.width > 0 ? params.width : ancestor.getMeasuredWidth()) * widthRatio;
						width -= horizontalPadding;
						double height;
						if (params.height > 0)
							height = params.height * heightRatio - verticalPadding;
						else
							height = ancestor.getMeasuredHeight() * heightRatio - verticalPadding;
						// A cap only replaces the target when it is positive and smaller, so the
						// ancestor can shrink the target but never grow it.
						if (width > 0 && targetWidth > width)
							targetWidth = width;
						if (height > 0 && targetHeight > height)
							targetHeight = height;
					}
					// The search stops at the first matching ancestor even when it has no layout
					// params.
					break;
				}
				parent = ancestor.getParent();
			}
		}
		
		// Handle some drawable cases up front.
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				// Keep the entire drawable visible.
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();
				if (width > 0 && height > 0) {
					final double scaleX = targetWidth / width;
					final double scaleY = targetHeight / height;
					// The smaller scale keeps the whole drawable inside both bounds. For example,
					// a 200x100 drawable in a 300x300 target gives scaleX 1.5 and scaleY 3, so
					// scale 1.5 yields 300x150.
					final double scale = Math.min(Math.abs(scaleX), Math.abs(scaleY));
					width *= scale;
					height *= scale;
					// Adding 0.5 rounds to the nearest pixel, and padding is added back because
					// measure specs include it.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(height + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// Punt on resizing the view.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);				
				}
				return;
			} else if (fitWidth) {
				// Keep width, resize height.
				double width = drawable.getIntrinsicWidth();
				if (width > 0) {
					double height = drawable.getIntrinsicHeight();
					// For example, a target width of 300 and a 200x100 drawable give a height of
					// 150.
					height = targetWidth * height / width;
					// The original width spec is passed on unchanged, so an ancestor cap on
					// targetWidth only affects the derived height here.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(height + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// Punt on resizing the view.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}			
				return;
			} else if (fitHeight) {
				// Keep height, resize width.
				double height = drawable.getIntrinsicHeight();
				if (height > 0) {
					double width = drawable.getIntrinsicWidth();
					width = targetHeight * width / height;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					// Punt on resizing the view.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}			
				return;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}			

}
