/*
 * Stand-in for the swipe button library (com.ebanx.swipebtn): a bar whose handle the user drags
 * to the far end; reaching it turns the button active and tells the listener.
 */
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SwipeButton extends RelativeLayout {
    private final View handle;
    private OnStateChangeListener listener;
    private boolean active;
    private boolean dragging;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#1565C0"));
        TextView label = new TextView(context);
        // The label text is fixed here and no attributes are read from attrs, unlike the library,
        // which takes its text and drawables from XML attributes.
        label.setText("Swipe to start");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        handle = new View(context);
        handle.setBackgroundColor(Color.WHITE);
        int size = Math.round(56 * context.getResources().getDisplayMetrics().density);
        addView(handle, new LayoutParams(size, LayoutParams.MATCH_PARENT));
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float end = getWidth() - handle.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = event.getX() <= handle.getWidth();
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) handle.setTranslationX(Math.max(0, Math.min(end, event.getX() - handle.getWidth() / 2f)));
                return dragging;
            case MotionEvent.ACTION_UP:
                if (!dragging) return false;
                dragging = false;
                boolean reached = event.getX() >= getWidth() - handle.getWidth() / 2f;
                handle.setTranslationX(0);
                if (reached) {
                    active = true;
                    if (listener != null) listener.onStateChange(true);
                }
                return true;
            default:
                dragging = false;
                handle.setTranslationX(0);
                return false;
        }
    }
}
