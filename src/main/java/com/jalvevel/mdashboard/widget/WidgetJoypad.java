/*
 * Control widget that shows a joypad image and maps a touch to a direction by which zone of a
 * centred square it falls in; the square's two diagonals bound four zones. Touch down sends the
 * direction code through controlAction and shows the matching drawable level. Lifting or
 * cancelling resets the image to level 0 and sends ACTION_STOP. The square's bounds are computed
 * in a posted runnable once the view has its size, and getAction reads them on each touch.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetJoypad extends WidgetView {
    /**
     * These codes are also used as drawable levels for the joypad image, with 0 as the idle look.
     */
    public static int ACTION_FORWARD = 1;
    public static int ACTION_BACK = 2;
    public static int ACTION_LEFT = 3;
    public static int ACTION_RIGHT = 4;
    public static int ACTION_STOP = -1;
    private LevelListDrawable dr;

    protected ImageView widget;
    private int touchLeft;
    private int touchRight;
    private int touchTop;
    private int touchBottom;

    public WidgetJoypad(Context context, WidgetInfo data) {
        super(context, data, "JoyPad");
        widget = new ImageView(context);

        dr = (LevelListDrawable) getResources().getDrawable(R.drawable.ic_joypad_img);
        widget.setImageDrawable(dr);
        widget.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dr.setLevel(0);

        setWidgetType(WIDGET_TYPE_CONTROL);
        widgetSize = new Size(4, 4);
        addWidgetControl(widget);

        widget.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down, up and cancel are handled; moves are ignored, so the direction chosen
                // at touch down holds until release.
                int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Handle touch down
                        int actionId = getAction(event.getX(), event.getY());
                        widget.setImageLevel(actionId);
                        controlAction(new Integer(actionId));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Handle touch up/cancel
                        widget.setImageLevel(0);
                        controlAction(new Integer(ACTION_STOP));
                        break;
                }

                // Returning true for every event keeps the view receiving the rest of the gesture,
                // including the up event.
                return true;
            }
        });

        // Square touch area centred in the view
        widget.post(new Runnable() {
            @Override
            public void run() {
                int width = widget.getWidth();
                int height = widget.getHeight();

                // The square takes the shorter side and is centred along the longer one; a 300×200
                // view gives left 50, right 250, top 0, bottom 200.
                if (width > height) {
                    touchTop = 0;
                    touchBottom = height;
                    touchLeft = (width - height) / 2;
                    touchRight = width - touchLeft;
                } else {
                    touchLeft = 0;
                    touchRight = width;
                    touchTop = (height - width) / 2;
                    touchBottom = height - touchTop;
                }
            }
        });
    }

    // Splits the touch square along its two diagonals into four direction zones
    private int getAction(float x, float y) {
        // y1 is the bottom and y2 the top. So yx1 is the y of the rising diagonal (bottom-left to
        // top-right) at x, and yx2 is the y of the falling one (top-left to bottom-right).
        int x1 = touchLeft;
        int x2 = touchRight;
        int y1 = touchBottom;
        int y2 = touchTop;
        int yx1 = (int) (((x - x1) * (y2 - y1) / (x2 - x1)) + y1);
        int yx2 = (int) (((x - x1) * (y1 - y2) / (x2 - x1)) + y2);

        // Screen y grows downward. In a 0–100 square, touch (50,10) has yx1 = yx2 = 50 and lies
        // above both, giving FORWARD; touch (90,50) has yx1 = 10 and yx2 = 90, giving RIGHT.
        if (y < yx2 && y < yx1) {
            return ACTION_FORWARD;
        }

        if (y > yx2 && y > yx1) {
            return ACTION_BACK;
        }

        if (y < yx2 && y > yx1) {
            return ACTION_RIGHT;
        }

        if (y > yx2 && y < yx1) {
            return ACTION_LEFT;
        }

        // A touch exactly on a diagonal matches no zone and yields STOP.
        return ACTION_STOP;
    }

    @Override
    public void fromData(WidgetInfo data) {
        super.fromData(data);
        //在这里恢复控件配置
        //需要从数据文件中提取的数据在这里恢复
    }
}
