/*
 * Base class for the dashboard's data sources. It holds the context, token and listener, and its
 * methods do nothing until a subclass overrides them. Only one instance is current at a time:
 * creating a new one first runs cleanSession() on the one it replaces.
 */
package com.jalvevel.mdashboard;

import android.content.Context;

import com.jalvevel.mdashboard.model.Device;
import com.jalvevel.mdashboard.model.ThingDescription;
import com.jalvevel.mdashboard.model.WidgetList;

import java.util.Map;

public class Controller {
    static Controller mCurrentController;
    /**
     * Token that subclasses pass to RestApi calls, as BLEController.getWidgetList does.
     */
    String mToken;
    Context mContext;
    ControllerDataListener mListener;

    public interface ControllerDataListener {
        void onDeviceUpdate(Device device, ThingDescription thingDescription);
        void onWidgetList(WidgetList widgetList);
        void onWidgetSave(boolean ok);
        void onShowDataFromBluetooth(Map<String, Object> dataMap);
        void onProjectID(String projectID);
        void onConnectState(boolean connected);
        void onDesignMode(boolean runMode);
        void showPublicDeviceDialog(String key, Object data);
    }

    public static Controller getCurrentController()
    {
        return mCurrentController;
    }

    public Controller(Context context) {
        mContext =context;
        // The old controller's session is closed before this one becomes current, so the field
        // never points at two active sessions.
        if ( mCurrentController != null )
            mCurrentController.cleanSession();
        mCurrentController = this;
    }

    public void setListener(ControllerDataListener listener) {
        mListener = listener;
    }
    public void cleanSession(){ }
    public boolean connect() { return false; }
    public boolean disconnect() { return false; }
    public void getWidgetList(String userID, String projectId) {}
    public void putWidgetList(String userID, WidgetList widgets) {}
    public void sendData(boolean enable, String widgetName, Object val) {
    };
}
