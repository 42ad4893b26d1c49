/*
 * A Mars-themed push button. Pressing shows the touch image and sends the tag through
 * controlAction; lifting or cancelling restores the normal image and sends "-1". The tag starts as
 * "true", is replaced by the special value in fromData, and is saved back by toData.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetButton_Mars extends WidgetView{
    protected ImageView widget;

    public WidgetButton_Mars(Context context, WidgetInfo widgetInfo) {
        super( context, widgetInfo, "MarsButton" );
        setCardBackgroundColor( MarsTheme.MARS_BACKGROUND );
    }

    @Override
    public void initWidget(Context context) {
        widget = new ImageView( context );
        widget.setScaleType( ImageView.ScaleType.FIT_CENTER );
        // The initial tag "true" is the press value until fromData replaces it.
        widget.setTag( "true" );
        widget.setImageResource( R.drawable.mars_button_img );
        setWidgetType( WIDGET_TYPE_CONTROL );
        widget.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        widget.setImageResource( R.drawable.mars_button_touch );
                        controlAction( widget.getTag() );
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        widget.setImageResource( R.drawable.mars_button_normal );
                        controlAction( "-1" );
                        break;
                }
                return true;
            }
        } );
        widgetSize = new Size( 2, 2 );
        addWidgetControl( widget );
    }

    /**
     * Saves the tag as the special value that fromData restores on the next load.
     */
    @Override
    public void toData(WidgetInfo data) {
        super.toData( data );
        data.special = new Special();
        data.special.value = (String) widget.getTag();
    }

    /**
     * The record must carry a special object here because it is read without a null check. A null
     * value sets the tag, and so the press value, to null.
     */
    @Override
    public void fromData(WidgetInfo data) {
        super.fromData( data );
        widget.setTag( data.special.value );
    }
}
