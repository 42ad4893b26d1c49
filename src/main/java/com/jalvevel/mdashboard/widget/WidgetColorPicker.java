/*
 * Shows a colour picker with a text label and, when the user lifts their finger, sends the picked
 * colour to controlAction as "r,g,b" text. The listener keeps value current while the user drags.
 * toData saves value as decimal text, and fromData and showData restore it and refresh the label.
 * The picker and label are inflated and registered in the constructor, so they exist before any of
 * the overridden methods use them.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetColorPicker extends WidgetView {
    ZColorPickerView widget;
    TextView colorValueText;
    private int value;
    public WidgetColorPicker(Context context, WidgetInfo data) {
        super(context, data, "Color");
        LinearLayout content = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.widget_colorpicker, null);
        colorValueText=(TextView)content.findViewById(R.id.text_colorvalue);
        colorValueText.setText("颜色值为:"+this.value);
        widget=(ZColorPickerView)content.findViewById(R.id.colorpickerview);
        widget.setColorListener(new ZColorPickerView.ColorListener() {
            @Override
            public void onColorSelected(int selectedColor) {
                value=selectedColor;
            }

            @Override
            public void onTouchUp(int selectedColor) {

                // Masking before shifting drops the alpha byte, so a colour with alpha set (a
                // negative int) still yields 0–255 per channel; 0xFF3366CC gives 51, 102 and 204,
                // sent as "51,102,204".
                int r = (selectedColor & 0xFF0000) >> 16; //获取R
                int g = (selectedColor & 0xFF00) >> 8; //获取G
                int b = (selectedColor & 0xFF); //获取B
                String rgbText =""+r+","+g+","+b;
                colorValueText.setText("RGB色 值为:"+"#"+r+" "+g+" "+b);
                controlAction(rgbText);
            }
        });
        setWidgetType(WIDGET_TYPE_CONTROL);
        widgetSize=new Size(4,4);
        addWidgetControl(content);
    }

    @Override
    public void initWidget(Context context) { value=-1; }

    @Override
    void showData(Object value) {
        //将收到到的数据转化并处理，然后显示出来
        // A colour number, or the "r,g,b" text this widget sends, as the cloud reports it back.
        // Other text leaves value and the label unchanged, as in fromData.
        try {
            String[] rgb = ((String) value).split(",");
            // "51,102,204" becomes Color.rgb(51,102,204) = 0xFF3366CC, which is stored and shown
            // as -13408564; a bare number is taken as it is.
            this.value = rgb.length == 3 ? Color.rgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]))
                    : Integer.parseInt((String) value);
            colorValueText.setText("颜色值为:"+this.value);
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public void toData(WidgetInfo data) {
        super.toData(data);
        //最后面需要将特殊的值保存
        data.special=new Special();
        data.special.value=""+value;
    }

    @Override
    public void fromData(WidgetInfo data) {
        super.fromData(data);
        //在这里恢复控件配置
        try {
            this.value=Integer.parseInt(data.special.value);
            colorValueText.setText("颜色值为:"+this.value);
        } catch (Exception e) {
            // Catching Exception also covers a null special or a non-numeric saved value; value
            // then keeps what it had.
            Log.d("zhu","WidgetColorPicker.fromData(): 中存在 data.special.value 空指针的异常");
        }
    }
    /**
     * douhao true returns the comma form, matching the text sent on touch up, and false returns
     * the space form, matching the label; 0x00FF8000 gives "255,128,0" or "255 128 0".
     */
    private String colorIntToRGB(int color,boolean douhao){
        int r = (color & 0xFF0000) >> 16; //获取R
        int g = (color & 0xFF00) >> 8; //获取G
        int b = (color & 0xFF); //获取B
        String commaSeparated = r+","+g+","+b;
        String spaceSeparated = r+" "+g+" "+b;
        if (douhao){
            return commaSeparated;
        }else {
            return spaceSeparated;
        }

    }
}
