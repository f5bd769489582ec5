/*
 * Sizes an ImageView so that it keeps its drawable's intrinsic aspect ratio. The constructor reads
 * adjust flags, an ancestor id and two ratios from styled attributes into final fields. onMeasure
 * starts from the measure-spec sizes minus padding and may lower them to a fraction of a matching
 * ancestor's size. It then scales the drawable to fit and hands exact specs to the superclass, or
 * passes the incoming specs through unchanged when nothing applies.
 */
package com.evriren.bestapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep its drawable's aspect ratio,
 * optionally bounded by a fraction of the size of an ancestor view.
 * 
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Taken from bit 1 and bit 2 of the attribute at index 0; onMeasure uses them to choose which
	 * dimensions it derives from the drawable.
	 */
	private final boolean adjustWidth, adjustHeight;
	/**
	 * Stays -1 when the attribute is absent, and -1 disables the ancestor search.
	 */
	private final int matchViewId;
	/**
	 * Fractions applied to the matched ancestor's size; each defaults to 1, and the search is
	 * skipped when both are 1.
	 */
	private final double widthRatio, heightRatio;

	/**
	 * Constructor method.
	 * 
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor method.
	 * 
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray attributes = context.obtainStyledAttributes(attrs, Attrs.Styleable.AspectRatioImageView,
				defStyle, 0);
		// For example, a value of 3 sets both flags, 1 sets only width and 2 only height; with 0,
		// onMeasure leaves sizing to the superclass.
		adjustWidth = (attributes.getInt(0, 0) & 1) == 1;
		adjustHeight = (attributes.getInt(0, 0) & 2) == 2;
		matchViewId = attributes.getResourceId(2, -1);
		widthRatio = attributes.getFloat(3, 1f);
		heightRatio = attributes.getFloat(1, 1f);

		attributes.recycle();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

		double maxWidth = sizeWidth, maxHeight = sizeHeight;

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		double childMaxWidth = maxWidth + .0, childMaxHeight = maxHeight + .0;

		// The content box: spec size less horizontal and vertical padding.
		maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if (matchViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View ancestorView = (View) getParent();

			// go up view hierarchy until we're cows come home, or we find the
			// view with our id (or null)

			while (ancestorView != null) {
				final int id = ancestorView.getId();

				if (id == matchViewId) {
					final ViewGroup.LayoutParams lp = ancestorView.getLayoutParams();
					if (lp != null) {
						// send a proportionate width and height
						if (lp.width > 0) {
							childMaxWidth = lp.width;
						}
						else {
							childMaxWidth = ancestorView.getMeasuredWidth();
						}
						childMaxWidth *= widthRatio;

						if (lp.height > 0) {
							childMaxHeight = lp.height;
						}
						else {
							childMaxHeight = ancestorView.getMeasuredHeight();
						}
						childMaxHeight *= heightRatio;
						
						// Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
						// padding gives 480. The cap can only lower maxWidth, and a result of zero
						// or less is ignored.
						childMaxWidth -= paddingWidth;
						childMaxHeight -= paddingHeight;

						if ((childMaxWidth > 0) && (maxWidth > childMaxWidth)) {
							maxWidth = childMaxWidth;
						}

						if ((childMaxHeight > 0) && (maxHeight > childMaxHeight)) {
							maxHeight = childMaxHeight;
						}
					}

					// Only the nearest ancestor with the id is used.
					break;
				}

				// The root's parent is not a view: the walk ends there.
				ancestorView = ancestorView.getParent() instanceof View ? (View) ancestorView.getParent() : null;
			}
		}

		// Now let's make our image resize proportionally, See if our image is
		// ok with that

		final Drawable image = getDrawable();

		if (image != null) {
			if (adjustWidth && adjustHeight) {
				double h = image.getIntrinsicWidth();
				double v = image.getIntrinsicHeight();

				// Example: a 200x100 drawable in a 400x400 box gives scales 2 and 4; min 2 yields
				// 400x200 plus padding, both EXACTLY. The scale can exceed 1, so small images are
				// enlarged.
				if ((h > 0) && (v > 0)) {
					final double scaleWidth = Math.abs(maxWidth / h);
					final double scaleHeight = Math.abs(maxHeight / v);
					final double scale = Math.min(scaleWidth, scaleHeight);
					
					h *= scale;
					v *= scale;

					sizeWidth = ((int) (h + 0.5d)) + paddingWidth;
					modeWidth = MeasureSpec.EXACTLY;

					sizeHeight = ((int) (v + 0.5d)) + paddingHeight;
					modeHeight = MeasureSpec.EXACTLY;

					super.onMeasure(MeasureSpec.makeMeasureSpec(sizeWidth, modeWidth),
							MeasureSpec.makeMeasureSpec(sizeHeight, modeHeight));

					return;
				}
			}
			else if (adjustWidth) {
				final double h = image.getIntrinsicWidth();

				if (h > 0) {
					// The width spec is kept and the height follows it; maxWidth 300 with a
					// 600x400 drawable gives 200 plus vertical padding.
					sizeHeight = ((int) (0.5d + maxWidth * image.getIntrinsicHeight() / h))
							+ paddingHeight;
					modeHeight = MeasureSpec.EXACTLY;

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(sizeHeight, modeHeight));

					return;
				}
			}
			else if (adjustHeight) {
				final double v = image.getIntrinsicHeight();

				if (v > 0) {
					// Mirrors the width-only case: the height spec is kept and the width is
					// derived from maxHeight.
					sizeWidth = ((int) (0.5d + maxHeight * image.getIntrinsicWidth() / v))
							+ paddingWidth;
					modeWidth = MeasureSpec.EXACTLY;

					super.onMeasure(MeasureSpec.makeMeasureSpec(sizeWidth, modeWidth),
							heightMeasureSpec);

					return;
				}
			}
		}

		// Reached with no drawable, neither flag set, or a non-positive intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
