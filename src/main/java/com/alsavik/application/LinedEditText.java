package com.alsavik.application;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A note text that rules a line under each text line, one more under the last for the next line
 * to write, and as many as fill its height. After each draw it stores the number of ruled lines in
 * AppConfig.lineCount and the line height in pixels in AppConfig.lineHeight, then calls the
 * OnDrawFinishedListener.
 */
public class LinedEditText extends EditText {

    public interface OnDrawFinishedListener {
        void onDrawFinished();
    }

    private Paint linePaint = new Paint();
    private OnDrawFinishedListener onDrawFinishedListener;

    public LinedEditText(Context context, AttributeSet attrs) {

        super(context, attrs);

        linePaint.setStyle(Paint.Style.STROKE);
    }

    public void setOnDrawFinishedListener(OnDrawFinishedListener listener) {
        this.onDrawFinishedListener = listener;
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int lineHeight = getLineHeight();

        int count = Math.max(getLineCount() + 1, (getHeight() - getPaddingTop()) / lineHeight);

        for (int i = 1; i <= count; i++) {

            int y = getPaddingTop() + i * lineHeight;

            canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, linePaint);
        }

        super.onDraw(canvas);

        AppConfig.lineCount = count;
        AppConfig.lineHeight = lineHeight;

        if (onDrawFinishedListener != null) {
            onDrawFinishedListener.onDrawFinished();
        }
    }
}
