/*
 * A small replacement for the joystick view library, written from what the app calls.
 */
package io.github.controlwear.virtual.joystick.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class JoystickView extends View {
    public interface OnMoveListener {
        // angle: degrees 0..359 counter-clockwise from the right; strength: 0..100
        void onMove(int angle, int strength);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMoveListener onMoveListener;
    private Drawable buttonDrawable;
    // Button offset from the centre in pixels, never farther than getMoveRadius().
    private float posX, posY;

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMoveListener(OnMoveListener listener) {
        // Here onMove fires once per handled touch event. The real view calls it repeatedly from a
        // loop while touched, every 50 ms by default.
        onMoveListener = listener;
    }

    public void setButtonDrawable(Drawable drawable) {
        buttonDrawable = drawable;
        invalidate();
    }

    // 0 left .. 50 at rest .. 100 right
    public int getNormalizedX() {
        return normalize(posX);
    }

    // 0 top .. 50 at rest .. 100 bottom
    public int getNormalizedY() {
        return normalize(posY);
    }

    private int normalize(float offset) {
        float radius = getMoveRadius();
        return radius <= 0 ? 50 : Math.max(0, Math.min(100, Math.round(50 + 50 * offset / radius)));
    }

    private float getButtonRadius() {
        return Math.min(getWidth(), getHeight()) / 4f;
    }

    private float getMoveRadius() {
        return Math.min(getWidth(), getHeight()) / 2f - getButtonRadius();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            posX = event.getX() - getWidth() / 2f;
            posY = event.getY() - getHeight() / 2f;
            float distance = (float) Math.hypot(posX, posY);
            float radius = getMoveRadius();
            if (distance > radius) {
                posX = posX * radius / distance;
                posY = posY * radius / distance;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The button always recentres on release here; the real view does so only while
            // auto-recentring is on, which is its default.
            posX = 0;
            posY = 0;
        } else {
            return true;
        }
        invalidate();
        if (onMoveListener != null) {
            float radius = getMoveRadius();
            int angle = Math.round((float) Math.toDegrees(Math.atan2(-posY, posX)));
            int strength = radius <= 0 ? 0
                    : Math.min(100, Math.round(100 * (float) Math.hypot(posX, posY) / radius));
            onMoveListener.onMove(angle < 0 ? angle + 360 : angle, strength);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        paint.setColor(0x40FFFFFF);
        canvas.drawCircle(centerX, centerY, Math.min(getWidth(), getHeight()) / 2f, paint);

        int r = (int) getButtonRadius();
        int x = Math.round(centerX + posX);
        int y = Math.round(centerY + posY);
        if (buttonDrawable != null) {
            buttonDrawable.setBounds(x - r, y - r, x + r, y + r);
            buttonDrawable.draw(canvas);
        } else {
            // No drawable set yet: a plain grey button.
            paint.setColor(Color.LTGRAY);
            canvas.drawCircle(x, y, r, paint);
        }
    }
}
