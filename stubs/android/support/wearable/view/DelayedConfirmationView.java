/*
 * Stand-in for android.support.wearable.view.DelayedConfirmationView of the Wear support library
 * (com.google.android.support:wearable), which is not served here. An ImageView with a countdown:
 * start() runs it for the total time, drawing a ring that fills as it runs, then tells the
 * listener onTimerFinished; a tap tells it onTimerSelected and, as in the library, does not stop
 * the countdown.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DelayedConfirmationView extends ImageView {

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DelayedConfirmationListener listener;
    private long totalTimeMs;
    private long startTime = -1;

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        ring.setColor(0xFF0090FF);
        setClickable(true);
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        postDelayed(() -> {
            if (listener != null) {
                listener.onTimerFinished(this);
            }
        }, totalTimeMs);
        invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) {
            listener.onTimerSelected(this);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startTime < 0) {
            return;
        }
        float done = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) totalTimeMs);
        float inset = ring.getStrokeWidth() / 2;
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90, 360 * done, false, ring);
        if (done < 1f) {
            postInvalidateOnAnimation();
        }
    }

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
