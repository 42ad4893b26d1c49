/*
 * Shows an image picked by incoming data: each possible data value maps to an image URL, and an
 * arriving value loads its URL into the image view. The map is read from the same "key|url" line
 * format that WidgetSelector uses and is rebuilt on each fromData call.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

import java.util.HashMap;
import java.util.Map;

public class WidgetURLImage extends WidgetView {

    private ImageView widget;
    public int ledColor;
    public static int LED_GREEN = 0;
    public static int LED_YELLOW = 1;
    public static int LED_RED = 2;
    protected HashMap<String,String> dataMapFromNet;
    public int darkColor;
    static final String URL_BASE = "http://assets.example/public/images/";


    public WidgetURLImage(Context context, WidgetInfo widgetinfo) {
        super(context, widgetinfo,"Traffic Lights");
    }

    public void initWidget(Context context) {
        // Created here because fromData fills it and showData reads it.
        dataMapFromNet = new HashMap<String, String>();
        widget = new ImageView(context);
        widgetSize = new Size(4, 4);

        addWidgetControl(widget);

    }

    public void fromData(WidgetInfo w) {
        super.fromData(w);

        String options = w.special.options;
        // Null keeps the current map; only lines with exactly one '|' are kept.
        if (options == null) return;

        String[] lines = options.split("\n");
        dataMapFromNet.clear();

        for (int i = 0; i < lines.length; i++) {
            String[] tokens = lines[i].split("\\|");
            if (tokens.length == 2)
                dataMapFromNet.put(tokens[0], tokens[1]);
        }

        // Shows the bundled base image until a matching value arrives.
        Glide.with(getContext()).load(R.drawable.mainbase).error(R.drawable.mainbase).into(widget);

    }

    @Override
    void showData(Object data) {
        String newImg = data.toString();
        // Keys are unique, so at most one load runs; a value with no key leaves the current image,
        // and a failed load shows the sample drawable.
        for(Map.Entry<String,String> entry: dataMapFromNet.entrySet()){
            if(entry.getKey().equals(newImg)){
                String urlStr = String.valueOf(entry.getValue());
                Glide.with(getContext()).load(urlStr).error(R.drawable.device_sample).into(widget);
            }
        }
    }
}
