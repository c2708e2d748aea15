/*
 * Draws a ring, a coloured arc over it and a centred label; the setters store a value and
 * invalidate, and onDraw repaints all of it from that state.
 */
package com.quaririx.telexapp.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quaririx.telexapp.R;

/**
 * A ring filled clockwise from the top to the given angle, with a text in its middle.
 */
public class ProgressWheel extends View {

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	/**
	 * Filled part of the ring, 0 to 360 degrees.
	 */
	private int progress;
	/**
	 * Starts empty so onDraw has a string to draw before setText is first called.
	 */
	private String text = "";

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(8 * density);
		rimPaint.setColor(getResources().getColor(R.color.indicator_color));
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(8 * density);
		barPaint.setColor(getResources().getColor(R.color.application_main_color));
		textPaint.setTextSize(24 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(int degrees) {
		progress = degrees;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Half the stroke is inset because strokes straddle the path; with density 2 the stroke is
		// 16 px, so the ring's box starts 8 px in and nothing is clipped.
		float inset = rimPaint.getStrokeWidth() / 2;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// -90 starts at twelve o'clock and the sweep runs clockwise, so a progress of 90 fills to
		// three o'clock.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
		// ascent is negative, so with ascent -20 and descent 5 the baseline lands 7.5 px below the
		// middle, centring the glyphs.
		float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, getWidth() / 2f, y, textPaint);
	}
}
