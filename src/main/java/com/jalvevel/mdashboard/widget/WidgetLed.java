/*
 * Data widget that shows an LED as a lit image over an unlit one, with the lit image's alpha
 * animated from 0 to 1 and back to give a breathing glow. showData starts the animation on a true
 * value and otherwise hides the lit image. fromData restores the blink flag and mode and sets a
 * steady on or off look, and toData writes both settings back.
 */
package com.jalvevel.mdashboard.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetLed extends WidgetView {

    private ImageView widget;
    public static int LED_RED = 2;
    public static int LED_GREEN = 0;
    public static int LED_YELLOW = 1;
    public String mode;
    public boolean isBlink;
    private ObjectAnimator anim;

    public WidgetLed(Context context, WidgetInfo data) {
        super(context, data, "LED");


    }

    @Override
    public void initWidget(Context context) {
        FrameLayout view = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.widget_led, null);

        ImageView back = (ImageView) view.findViewById(R.id.imageOff);
        widget = (ImageView) view.findViewById(R.id.imageOn);

        back.setImageResource(R.drawable.icon_led_off);

        widget.setImageResource(R.drawable.icon_led_on);

        setWidgetType(WIDGET_TYPE_DATA);
        widgetSize = new Size(1, 1);
        addWidgetControl(view);
        // REVERSE with INFINITE repeats fades in over 2 s, then out over 2 s, and keeps going
        // until cancelled.
        anim = ObjectAnimator.ofFloat(widget, "alpha", 0f, 1f);
        anim.setDuration(2000);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.start();
    }

    @Override
    void showData(Object value) {
        boolean isOn = false;
        if (null != value) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so null, "1" or
            // "on" turn the LED off.
            isOn = Boolean.parseBoolean(value.toString());
        }
        if (isOn) {
            anim.start();
        } else {
            anim.cancel();
            widget.setAlpha(0.0f);
        }
    }

    @Override
    public void toData(WidgetInfo data) {
        super.toData(data);
        data.special = new Special();
        data.special.ledBlink = isBlink;
        data.special.mode = mode;

    }

    @Override
    public void fromData(WidgetInfo data) {
        super.fromData(data);
        // A missing blink flag counts as false, and a missing mode becomes "Breath".
        if (data.special.ledBlink == null) {
            isBlink = false;
        } else {
            isBlink = data.special.ledBlink;
        }
        if (data.special.mode == null) {
            mode = "Breath";
        } else {
            mode = data.special.mode;
        }

        // Both branches stop the breathing: blink true leaves the LED fully lit and false leaves
        // it fully dark, until showData restarts the animation.
        if (isBlink) {
            anim.cancel();
            widget.setAlpha(1.0f);
        } else {
            anim.cancel();
            widget.setAlpha(0.0f);
        }


    }

    /**
     * Halves the HSV brightness, so a colour with value 0.8 comes back at 0.4 with the same hue
     * and saturation.
     */
    int getDark(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.5f;
        return Color.HSVToColor(hsv);
    }

}
