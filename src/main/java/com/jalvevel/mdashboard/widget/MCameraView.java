/*
 * Builds a photo view, hidden at first and cropped to fill, with a camera button at the bottom
 * centre. The button starts CameraActivity for a result, passing the stored mode and the widget's
 * device id as groupId. The mode lives in a field and round-trips through special.mode in fromData
 * and toData. showPic lets the result handler reveal the photo.
 */
package com.jalvevel.mdashboard.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvevel.mdashboard.CameraActivity;
import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

/**
 * Camera widget: its button opens CameraActivity for the recognition mode chosen in settings
 * (special.mode); DashboardActivity.onImageResult shows the photo and sends the recognised number.
 */
public class MCameraView extends WidgetView {
    /**
     * Request code for startActivityForResult. The host activity's result handling must check for
     * it.
     */
    public static int StartActivityFlag = 11221;
    /**
     * Uses the same key values as MFaceIdentifyView.
     */
    public static String PICPATH = MFaceIdentifyView.PICPATH;
    public static String JSON = MFaceIdentifyView.JSON;
    public ImageView pic;
    private String mode;

    public MCameraView(Context context, WidgetInfo data) {
        super(context, data, "MCamera");
    }

    @Override
    public void initWidget(Context context) {
        FrameLayout layout = new FrameLayout(context);
        pic = new ImageView(context);
        pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pic.setVisibility(View.GONE);
        layout.addView(pic);
        ImageView button = new ImageView(context);
        button.setImageResource(R.mipmap.btn_camera);
        layout.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CameraActivity.class);
                // With no mode chosen, the face-detect path is sent.
                intent.putExtra(MFaceIdentifyView.MODETYPE, mode == null ? "/baidu/faceDetect" : mode);
                // The device id from WidgetView travels under groupId.
                intent.putExtra("groupId", mDeviceId);
                ((Activity) mContext).startActivityForResult(intent, StartActivityFlag);
            }
        });

        setWidgetType(WIDGET_TYPE_CONTROL);
        widgetSize = new Size(4, 4);
        addWidgetControl(layout);
    }

    /**
     * Returns this so callers can chain further calls.
     */
    public MCameraView showPic(boolean show) {
        pic.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    @Override
    public void toData(WidgetInfo data) {
        super.toData(data);
        // super.toData writes the common fields first. A null mode is stored as null and gives the
        // default path again after fromData.
        data.special.mode = mode;
    }

    @Override
    public void fromData(WidgetInfo data) {
        super.fromData(data);
        mode = data.special.mode;
    }
}
