/*
 * A view that sizes itself in onMeasure so the drawable keeps its own proportions. The constructor
 * reads styled attributes once: a bit mask that picks which side is derived, an ancestor id, and
 * two ratios. onMeasure starts from the spec sizes minus padding. It shrinks them to a fraction of
 * the matching ancestor's size, then scales the drawable's intrinsic size and passes EXACTLY specs
 * to super.onMeasure. With no drawable, no flag set or no positive intrinsic size, the original
 * specs are passed through unchanged.
 */
package com.brametix.ringtonesmotorola;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Set by bit 0x01 of the attribute at index 0. With only this bit set, onMeasure keeps the
	 * width and derives the height from the drawable's proportions.
	 */
	private final boolean adjustWidth;
	/**
	 * Set by bit 0x02. With only this bit set, the width is derived from the height. With both
	 * bits set, both sides are scaled together.
	 */
	private final boolean adjustHeight;
	/**
	 * Id of an ancestor whose size caps this view. The value -1 means none, and the ancestor
	 * lookup is also skipped when both ratios are 1.
	 */
	private final int ratioViewId;
	/**
	 * Multiplier on the ancestor's width, read from index 3 with a default of 1. heightRatio does
	 * the same for height from index 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);    	
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(
				attrs, StyleableAttrs.Styleable.AspectRatioImageView, defStyle, 0);

		// One int is read twice as a bit mask: 3 sets both flags and 0 clears both.
		this.adjustWidth = ((a.getInt(0, 0) & 0x01) == 1);
		this.adjustHeight = ((a.getInt(0, 0) & 0x02) == 2);
		this.ratioViewId = a.getResourceId(2, -1);
		this.widthRatio = a.getFloat(3, 1f);
		this.heightRatio = a.getFloat(1, 1f);
				
		// The TypedArray must be recycled only after every read above.
		a.recycle();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Calculate the final width and height of the View.
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		double measuredWidth = 0, measuredHeight = 0;
		
		// Padding is removed so that all later maths works on the content box. Under UNSPECIFIED
		// the spec size can be 0, which makes these values 0 or negative.
		measuredWidth = widthSize - horizontalPadding;
		measuredHeight = heightSize - verticalPadding;


		// View size will be relative to the ratioView, if appropriate.
		if ( ( ratioViewId != -1 ) && 
			( ( widthRatio != 1 ) || ( heightRatio != 1 ) ) )
		{
			// Walks up the parents and stops at the first one whose id matches.
			for ( android.view.View v = (android.view.View) getParent();
					v != null; v = (android.view.View) v.getParent() )
			{
				int id = v.getId();
			
				if ( id == ratioViewId )
				{
					// Found
					ViewGroup.LayoutParams params = v.getLayoutParams();
					
					if ( params != null )
					{
						// Compute available width based on ratio param
						int w;
						
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the ancestor's last
						// measured width.
						if ( params.width > 0 )
						{
							w = params.width;
						}
						else
						{
							w = v.getMeasuredWidth();
						}
						
						// For example, w 1000, widthRatio 0.5 and padding 20 give 480.
						double available = w * widthRatio  - horizontalPadding;
						
						
						// Compute available height based on ratio param
						int h;
						
						if ( params.height > 0 )
						{
							h = params.height;
						}
						else
						{
							h = v.getMeasuredHeight();
						}
					
						double availableHeight = h * heightRatio  - verticalPadding;
						
						// A cap can only shrink the size, and a non-positive cap is ignored.
						if ((available  > 0) && (measuredWidth  > available))
						{
							measuredWidth = available;
						}
						if ((availableHeight  > 0) && (measuredHeight  > availableHeight))
						{
							measuredHeight = availableHeight;
						}
					}
					
					break;
				}
				
			}
		}

		final Drawable d = getDrawable();

		if (d != null) 
		{
			if ((this.adjustWidth) && (adjustHeight))
			{
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0))
				{
					// Math.abs keeps each factor non-negative when padding is larger than the spec
					// size.
					final double wr = Math.abs(measuredWidth / intrinsicWidth);
					final double hr = Math.abs(measuredHeight / intrinsicHeight);
					// For example, a 400x300 box with a 200x100 drawable gives wr 2 and hr 3, so r
					// is 2 and the result is 400x200 plus padding.
					final double r = (heightMode == MeasureSpec.UNSPECIFIED) ? wr
							: (widthMode == MeasureSpec.UNSPECIFIED) ? hr : Math.min(wr, hr);
					
					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back because an EXACTLY spec covers the whole view.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (r * intrinsicWidth + 0.5) +  horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (r * intrinsicHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.adjustWidth) 
			{
				// derive the height from the width
				final int h;
				
				final double intrinsicWidth = d.getIntrinsicWidth();
				
				if (intrinsicWidth > 0)
				{
					// For example, width 300 with a 150x100 drawable gives h 200.
					h = (int)(measuredWidth  * d.getIntrinsicHeight() / intrinsicWidth + 0.5);
					
					super.onMeasure(widthMeasureSpec, +
							MeasureSpec.makeMeasureSpec(h + verticalPadding, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} 
			else if (adjustHeight) 
			{
				// derive the width from the height
				final double intrinsicHeight = d.getIntrinsicHeight();

				
				if (intrinsicHeight > 0)
				{
					// For example, height 200 with a 150x100 drawable gives w 300.
					final int w = (int) (measuredHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(w + horizontalPadding, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} 
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} 
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
