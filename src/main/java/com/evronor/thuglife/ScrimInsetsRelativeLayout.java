/*
 * Relative layout that paints a scrim drawable across the system window inset margins after
 * drawing its children. readStyle takes the drawable from index 0 of the styleable set shared with
 * the frame-layout variant and disables drawing. fitSystemWindows records the insets, enables
 * drawing when a scrim exists and requests a redraw; draw then paints the four edge bands, reusing
 * one Rect.
 */
package com.evronor.thuglife;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

	private Drawable scrim;

	private Rect insets;
	private Rect scrimBounds;

	private InsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must exist before the first draw, which fills it in place for each band.
		scrimBounds = new Rect();
		readStyle(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defaultStyleId) {
		super(context, attrs, defaultStyleId);
		scrimBounds = new Rect();
		readStyle(context, attrs, defaultStyleId);
	}

	private void readStyle(Context context, AttributeSet attrs, int defaultStyleId) {
		TypedArray scrimAttrs = context.obtainStyledAttributes(
				attrs, ResourceIds.ScrimStyleable.ScrimInsetsFrameLayout, defaultStyleId, 0);

		if (scrimAttrs == null) return ;

		this.scrim = scrimAttrs.getDrawable(0);
		scrimAttrs.recycle();

		// Drawing resumes only after fitSystemWindows runs with a non-null scrim.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas c) {
		super.draw(c);

		int width = getWidth();
		int height = getHeight();

		if ((insets != null) && (scrim != null)) {
			int sc = c.save();

			// The scroll offset is added so the bands stay on screen edges; the canvas state is
			// restored after the four bands.
			c.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(c);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(c);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(c);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(c);

			c.restoreToCount(sc);
		}		
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Keeps its own copy of the insets and consumes them by returning true, then posts a
		// redraw for the next frame.
		this.insets = new Rect(insets);

		setWillNotDraw(scrim == null);

		ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching the callback lets the drawable invalidate this view; detaching clears it.
		if (scrim != null) {
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {

	}
}
