/*
 * Draws a filled disc and turns each touch into a colour using the same mapping as the drawing:
 * the angle from the centre gives the hue, the distance divided by the radius gives the
 * saturation, and the value stays at 1. onSizeChanged builds the composed shader around the
 * current centre and radius, and onDraw only paints the circle with it. Each touch event goes to
 * the listener: onTouchUp for ACTION_UP and onColorSelected for every other action, including DOWN
 * and MOVE.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: the angle picks the hue, the distance from the centre the saturation (white in
 * the middle). Colours are reported while the finger moves and once more when it lifts.
 */
public class ZColorPickerView extends View {
    /**
     * Red sits at both ends so the sweep closes with no seam at 0/360 degrees. With null positions
     * the seven stops spread evenly, 60 degrees apart, which matches the HSV hue of each colour.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorListener listener;

    public ZColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorListener(ColorListener listener) {
        this.listener = listener;
    }

    private float radius() {
        // Half the shorter side, so the disc fits the view. The floor of 1 keeps the radius
        // positive before layout, because RadialGradient rejects a radius of zero or less and
        // onTouchEvent divides by this value.
        return Math.max(1f, Math.min(getWidth(), getHeight()) / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // SRC_OVER lays the radial layer over the sweep: opaque white at the centre fades to
        // transparent at the rim, so drawn saturation rises from 0 to 1 outwards.
        paint.setShader(new ComposeShader(new SweepGradient(w / 2f, h / 2f, HUES, null),
                new RadialGradient(w / 2f, h / 2f, radius(), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP),
                PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // With y growing downward, atan2 runs clockwise like the sweep, but in -180..180. Adding
        // 360 and taking the remainder maps it into 0..360; for example, a touch straight above
        // the centre gives -90, which becomes 270.
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        // Saturation is distance over radius, capped at 1, so corner touches outside the disc give
        // full saturation. With radius 100, a touch 50 px right of the centre gives hue 0 and
        // saturation 0.5.
        int color = Color.HSVToColor(new float[]{hue, Math.min(1f, (float) Math.hypot(dx, dy) / radius()), 1f});
        if (event.getAction() == MotionEvent.ACTION_UP) {
            listener.onTouchUp(color);
        } else {
            listener.onColorSelected(color);
        }
        // Claiming every event keeps MOVE and UP coming to this view after DOWN.
        return true;
    }

    public interface ColorListener {
        void onColorSelected(int selectedColor);

        void onTouchUp(int selectedColor);
    }
}
