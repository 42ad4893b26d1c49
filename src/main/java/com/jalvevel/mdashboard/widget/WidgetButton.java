/*
 * A push button control. Touching it shows the pressed image and sends a value through
 * controlAction; lifting or cancelling the touch restores the image and sends "-1". The value sent
 * on press depends on the special value kept from fromData: the current date, the date and time,
 * the time, or the last known location. Otherwise the image's tag is sent, which holds the
 * configured value. toData saves the tag back as the special value.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WidgetButton extends WidgetView {
    String TAG = "program";
    protected ImageView widget;

    public WidgetButton(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "Button");
    }
    /**
     * The tag starts as "true", so a button with no saved value sends "true" on press.
     */
    @Override
    public void initWidget(Context context) {
        widget = new ImageView(context);
        widget.setScaleType( ImageView.ScaleType.FIT_CENTER );
        widget.setImageResource( R.drawable.ic_button_img );
        widget.setTag( "true" );
        setWidgetType( WIDGET_TYPE_CONTROL );
        widget.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the whole gesture, so the up and cancel events reach
                // this listener and each press is followed by a "-1" release.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        widget.setImageResource( R.drawable.icon_button_touch );
                        send();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        widget.setImageResource( R.drawable.icon_button_normal );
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
     * The record last passed to fromData. send reads its special value to choose the press action;
     * the field is null until fromData runs.
     */
    WidgetInfo widgetInfo_Button;

    private void send() {
        Date myDate = new Date();
        boolean isReadInfo =
                widgetInfo_Button != null && widgetInfo_Button.special != null && widgetInfo_Button.special.value != null;
        // Keywords are matched with contains, in this order. "sysTimestamp" is tested before
        // "sysTime" because it contains that word, and it sends "yyyy-MM-dd HH:mm:ss". All times
        // use the device's default time zone.
        if (isReadInfo && widgetInfo_Button.special.value.contains( "sysDate" )) {
            SimpleDateFormat sParser = new SimpleDateFormat( "yyyy-MM-dd" );
            String dateString = sParser.format( myDate );
            controlAction( dateString );
        } else if (isReadInfo && widgetInfo_Button.special.value.contains( "sysTimestamp" )) {
            SimpleDateFormat sDate = new SimpleDateFormat( "yyyy-MM-dd" );
            SimpleDateFormat sTime = new SimpleDateFormat( "HH:mm:ss" );
            String myDatenew = sDate.format( myDate ) + " " + sTime.format( myDate );
            controlAction( myDatenew );
        } else if (isReadInfo && widgetInfo_Button.special.value.contains( "sysTime" )) {
            SimpleDateFormat sParser = new SimpleDateFormat( "HH:mm:ss" );
            String dateString = sParser.format( myDate );
            controlAction( dateString );
        } else if (isReadInfo && widgetInfo_Button.special.value.contains( "geoLocation" )) {
            try {
                LocationManager lManager = (LocationManager) mContext.getSystemService( Context.LOCATION_SERVICE );
                List<String> providers = lManager.getProviders( true );

                // Both fine and coarse location must be granted; otherwise only a toast is shown
                // and nothing is sent.
                if (ActivityCompat.checkSelfPermission( mContext, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission( mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText( mContext, "Please Start GPS Permission", Toast.LENGTH_SHORT ).show();
                } else {
                    boolean isFindLoc = false;
                    // Enabled providers are tried from the end of the list. The first one with a
                    // last known fix sends a {longitude, latitude} array, such as {10.5, 20.25}.
                    // If none has a fix, only a toast is shown.
                    for (int i = providers.size() - 1; i >= 0; i--) {
                        Location location = lManager.getLastKnownLocation( providers.get( i ) );
                        if (location != null) {
                            isFindLoc = true;
                            double[] loc = {location.getLongitude(), location.getLatitude()};
                            controlAction( loc );
                            break;
                        }
                    }
                    if (!isFindLoc) {
                        Toast.makeText( mContext, "Please Start GPS Permission and restart GPS", Toast.LENGTH_SHORT ).show();
                    }
                }
            } catch (Exception ex) {
                // An exception from the location service is only logged, and nothing is sent for
                // that press.
                Log.d( TAG, "send err: " + ex.toString() );
            }
        } else if (widget.getTag() != null) {
            Log.d( TAG, "button send: ...." + widget.getTag() );
            // Without a keyword the tag itself is the press value, either the saved value or the
            // initial "true".
            controlAction( widget.getTag() );
        } else
            controlAction( "true" );
    }

    @Override
    public void toData(WidgetInfo data) {
        super.toData( data );
        data.special = new Special();
        // The cast relies on the tag being a String, as initWidget and fromData set it.
        data.special.value = (String) widget.getTag();
    }

    @Override
    public void fromData(WidgetInfo data) {
        super.fromData( data );
        // Keeps the record for send. If the record has no special value, the current tag stays in
        // place.
        widgetInfo_Button = data;
        boolean isReadInfo =
                data != null && data.special != null && data.special.value != null;
        if (isReadInfo) {
            widget.setTag( data.special.value );
        }
    }

}
