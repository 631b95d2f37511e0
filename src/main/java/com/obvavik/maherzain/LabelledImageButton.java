/*
 * Draws the button's content description, centred, near the bottom edge of the image button. Any
 * colour filter is passed to the label's paint as well, so the word is tinted like the image.
 */
package com.obvavik.maherzain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.TypedValue;

// A player bar button: shows its content description as a word under its image, in the colour
// that the screen tints the image with.
public class LabelledImageButton extends AppCompatImageButton {
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // White is the base colour that a colour filter then tints.
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        super.setColorFilter(colorFilter);
        labelPaint.setColorFilter(colorFilter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline sits the label's descent plus the top padding above the bottom edge, so
        // descenders stay inside the view; x is the centre because the paint aligns text to the
        // centre.
        canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                getHeight() - getPaddingTop() - labelPaint.descent(), labelPaint);
    }
}
