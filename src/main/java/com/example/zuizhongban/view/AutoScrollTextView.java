package com.example.zuizhongban.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line notice that scrolls its text from right to left when it is wider than the view, pausing at the
 * start of every loop.
 */
public class AutoScrollTextView extends AppCompatTextView {
    private int speed = 2;          // pixels per frame (about 16 ms)
    private int pauseMs = 1000;     // rest at the start of each loop
    private float offset;
    private long pauseUntil;

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setHorizontallyScrolling(true);
    }

    public void setScrollSpeed(int speed) {
        this.speed = Math.max(1, speed);
    }

    public void setScrollPause(int ms) {
        this.pauseMs = Math.max(0, ms);
        pauseUntil = SystemClock.uptimeMillis() + pauseMs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textWidth = getPaint().measureText(getText().toString());
        int room = getWidth() - getPaddingLeft() - getPaddingRight();
        if (textWidth <= room) {
            offset = 0;
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        canvas.translate(-offset, 0);
        super.onDraw(canvas);
        canvas.restore();
        long now = SystemClock.uptimeMillis();
        if (now >= pauseUntil) {
            offset += speed;
            if (offset > textWidth) {
                offset = -room;
            } else if (offset >= 0 && offset < speed) {
                offset = 0;
                pauseUntil = now + pauseMs;
            }
        }
        postInvalidateDelayed(16);
    }
}
