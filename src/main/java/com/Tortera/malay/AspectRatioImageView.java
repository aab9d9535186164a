/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio while one or both sides
 * are fixed to the space available. The constructor reads the layout attributes once into final
 * fields. onMeasure may first shrink that space to a scaled size of an ancestor view found by id.
 * It then builds exact measure specs from the drawable's intrinsic size and hands them to
 * ImageView.onMeasure.
 */
package com.Tortera.malay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	private final boolean fixedWidth;
	private final boolean fixedHeight;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Bit 1: fixed width, bit 2: fixed height
		final int fixedSize = a.getInt(R.styleable.AspectRatioImageView_fixedSize, 0);
		// Bit 1 fixes the width and bit 2 fixes the height. For example, 3 sets both, 1 sets width
		// only, and 0 sets neither, which leaves measuring entirely to ImageView.
		fixedWidth = (fixedSize & 1) == 1;
		fixedHeight = (fixedSize & 2) == 2;
		
		// With the default NO_ID, the ancestor lookup in onMeasure never runs.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// The TypedArray must not be read after recycle, so every attribute is copied into a field
		// first.
		a.recycle();
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) 
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();
		
		// These maxima are content sizes, with padding already removed, so padding is added back
		// when the specs are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;	
		
		// The lookup is skipped when both ratios are exactly 1.0, even if an id was given.
		if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View ratioView = null;
			ViewParent ratioViewParent = getParent(); 
			// Walks up the parent chain until an ancestor with the id is found, or the chain
			// reaches a parent that is not a View, which ends the loop.
			do
			{
				// The top of the hierarchy may be a parent that is not a View
				ratioView = (ratioViewParent instanceof View) ? (View) ratioViewParent : null;
				if (ratioView != null)
				{
					if (ratioView.getId() == ratioViewId)
					{
						ViewGroup.LayoutParams lparams = ratioView.getLayoutParams();
						if (lparams != null)
						{
							// The provided fixed dimensions in layout.height or layout.width
							// are for the whole view (i.e. including the padding)
							double w = (lparams.width > 0) ? lparams.width : ratioView.getMeasuredWidth();
							double h = (lparams.height > 0) ? lparams.height : ratioView.getMeasuredHeight(); 
							
							// Example: an ancestor 600 px wide, a widthRatio of 0.5 and 20 px of
							// horizontal padding give w = 280. maxWidth is lowered to that value
							// only if w is positive and smaller than the current maxWidth.
							w = w * widthRatio - paddingHorizontal;
							h = h * heightRatio - paddingVertical;
							
							if (w > 0.0 && maxWidth > w)
								maxWidth = w;
							if (h > 0.0 && maxHeight > h)
								maxHeight = h;
						}
						
						// The search stops at the first ancestor with a matching id, even when it
						// has no layout params.
						break;
					}
					else
						ratioViewParent = ratioView.getParent();
				}
			}
			while(ratioView != null);
		}
		
		Drawable d = getDrawable();
		if (d != null)
		{
			final double intrinsicWidth = d.getIntrinsicWidth();
			final double intrinsicHeight = d.getIntrinsicHeight();
			
			if (fixedWidth && fixedHeight)
			{
				// Drawables that report a non-positive intrinsic size have no ratio to keep, so
				// the incoming specs are used unchanged.
				if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					// The smaller of the two ratios is taken so the image fits both limits.
					// Example: a limit of 300x200 and a 100x50 drawable give ratios 3 and 4, so
					// the scale is 3 and the result is 300x150 plus padding. Math.max keeps the
					// scale from going negative when padding is larger than the spec size.
					final double resizeRatioW = Math.max(0.0, maxWidth / intrinsicWidth);
					final double resizeRatioH = Math.max(0.0, maxHeight / intrinsicHeight);
					final double scale = Math.min(resizeRatioW, resizeRatioH);
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5) + paddingVertical, MeasureSpec.EXACTLY)											
					);
				}
			}
			else if (fixedWidth)
			{
				// The width keeps the parent's mode, while the height is derived and EXACTLY.
				// Example: maxWidth 300 and a 100x50 drawable give a height of 150.
				if (intrinsicWidth <= 0.0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) Math.round(maxWidth) + paddingHorizontal, widthMode), 
							MeasureSpec.makeMeasureSpec((int) ((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5) + paddingVertical, MeasureSpec.EXACTLY)
					);
			}
			else if (fixedHeight)
			{
				// This mirrors the fixed-width case with the axes swapped. Example: maxHeight 200
				// and a 100x50 drawable give a width of 400.
				if (intrinsicHeight <= 0.0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((maxHeight * intrinsicWidth / intrinsicHeight) + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) Math.round(maxHeight) + paddingVertical, heightMode)
					);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
