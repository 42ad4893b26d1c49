/*
 * Hosts an editable dashboard where widget views for one device sit on a board of 8 columns by 9
 * rows, while a Controller supplies the widget list, device data and live values. Once the board
 * has been laid out, its size fixes the cell pitch, the grid background is painted and the widget
 * list is requested. The onWidgetList callback then builds each widget by reflection and places it
 * on its stored cell or on the nearest free one. The boolean array gridPosition marks occupied
 * cells, and availableGrids holds the free origins for the size last scanned, so each snap in
 * putBlockBack relies on an earlier scanAvailableGrid call with the same widget size. In design
 * mode widgets can be added from the drawer, dragged (a long press lifts, moving follows the
 * finger, releasing snaps) and opened in WidgetSettingActivity. Run mode removes those listeners,
 * connects the controller and passes incoming values to every widget.
 */
package com.jalvevel.mdashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvevel.mdashboard.model.Device;
import com.jalvevel.mdashboard.model.ThingDescription;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.model.WidgetList;
import com.jalvevel.mdashboard.util.ProgressDialog;
import com.jalvevel.mdashboard.util.Size;
import com.jalvevel.mdashboard.widget.MCameraView;
import com.jalvevel.mdashboard.widget.MFaceIdentifyView;
import com.jalvevel.mdashboard.widget.MarsTheme;
import com.jalvevel.mdashboard.widget.WidgetView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the Controller's listener, this activity receives the device, widget list, project id, mode
 * changes and incoming data through the overridden callbacks below.
 */
public class DashboardActivity extends BaseActivity implements  Controller.ControllerDataListener {
    /**
     * TOKEN, OBJECT_ID, ISPUBLIC and CONTROL_TYPE below are the intent extra keys that onCreate
     * reads; OBJECT_ID is also passed on to DeviceInfoActivity.
     */
    public static final String DEVICE_PROFILE = "deviceProfile";
    public static String TOKEN = "Token";
    public static String OBJECT_ID = "ObjectID";
    public static String ISPUBLIC = "IsPublic";
    public static  String CONTROL_TYPE="ControlType";
    private static final String LOG_TAG = "DashboardActivity";
    public static final int GET_WIDGET = 0;
    /**
     * Request code for WidgetSettingActivity, which mOnClickListener starts; its result is handled
     * in onActivityResult.
     */
    public static final int SET_PROFILE = 1;
    public static final String RET_DEVICE = "ReturnDevice";

    /**
     * Only CONTROLLER_TYPE_IOT is compared in the shown code: together with mIsPublic it hides the
     * device and mode menu items in onDeviceUpdate.
     */
    public final static int CONTROLLER_TYPE_IOT = 1;
    public final static int CONTROLLER_TYPE_BLE = 2;

    String TAG = getClass().getName();
    private String mToken;
    private Device mDevice;
    private ThingDescription mThingDescription;
    private boolean mRunmode;
    /**
     * Overwritten in onCreate: a missing or non-"true" ISPUBLIC extra gives false, and an "mdock"
     * launch forces true.
     */
    public Boolean mIsPublic=true;
    int controllerType ;
    private String mObjectID;
    private int boardWidth;
    private int boardHeight;
    String theme = "";
    private DrawerLayout mDrawer;  //抽屉布局

    private int dashboardLeft;
    private int dashboardTop;
    /**
     * Both flags feed onPrepareOptionsMenu; onDeviceUpdate clears them, and nothing shown sets
     * them back to true.
     */
    private boolean showRun = true;
    private boolean showProfile = true;
    /**
     * The array size is fixed when the field is set, from these initial counts. A cell (x, y)
     * lives at index x + y * columnCount, so cell (2, 3) is index 26.
     */
    private int rowCount = 9;
    private int columnCount = 8;
    private boolean[] gridPosition = new boolean[columnCount * rowCount];
    /**
     * Pixel geometry computed by setupGridSize. One cell step is gridWidth + gridHSpace across and
     * gridHeight + gridVSpace down, and the margins centre the grid on the board.
     */
    private int gridHeight;
    private int gridWidth;
    private int gridVSpace;
    private int gridHSpace;
    private int gridLeftMargin;
    private int gridTopMargin;
    /**
     * Top-left cells where the last scanned widget size fits without overlap. scanAvailableGrid
     * rebuilds the list and getClosestGrid reads it.
     */
    private ArrayList<Point> availableGrids = new ArrayList<>();
    CardView parent_of_dashboardView;
    private ViewGroup dashboardView;
    private boolean mDesignAllow = false;
    private String subMsg;
    private String subDevice;
    Controller mController;
    ProgressDialog mDialog;
    WidgetListAdapter mWidgetListAdapter;
    /**
     * The widget whose settings screen is open; onActivityResult deletes or updates it.
     */
    WidgetView mCurrentWidget;
    /**
     * Latest touch on the drawer list, kept so the long-click handler can place a new widget under
     * the finger.
     */
    MotionEvent mMotionEvent;
    /**
     * Finger position relative to the dragged widget's top-left corner; moveWidget subtracts it so
     * the widget does not jump to the finger.
     */
    private Point mTouchOffset;
    /**
     * Widget being dragged out of the drawer: set by the long-click handler and cleared on up or
     * cancel.
     */
    WidgetView mWidgetView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_dashboard);
        Intent intent = getIntent();
        String strWeb="";
        strWeb = intent.getDataString(); //启动时传入的数据地址
        // Boolean.parseBoolean returns false for null or any text other than "true" in any case.
        mIsPublic = Boolean.parseBoolean(getIntent().getStringExtra(ISPUBLIC));
        // Defaults to 0, which matches neither controller type constant.
        controllerType=getIntent().getIntExtra(CONTROL_TYPE,0);
        // Link launch: the data must start with "mdock" in any case. The length test keeps
        // substring(0, 5) in range.
        if(strWeb!=null&&strWeb.length()>5&&"mdock".equalsIgnoreCase(strWeb.substring(0,5))) {
            // Example: for "...id=abc&token=XYZ", i is the '=' after "token", the token becomes
            // "XYZ", and i - 6 lands on '&', so the object id becomes "abc".
            int i= strWeb.lastIndexOf("=");//最后一个"="的位置
            mToken=strWeb.substring(i+1);//最后一个"="之后是token
            mObjectID=strWeb.substring(strWeb.indexOf("id=")+3,i-6);
            mIsPublic = true;
            controllerType = CONTROLLER_TYPE_IOT;
            // Runs before Controller.getCurrentController() is read below.
            new MQTTController(this, mIsPublic).mqttInit();
        }else{
            mToken = getIntent().getStringExtra(TOKEN);
            mObjectID = getIntent().getStringExtra(OBJECT_ID);
        }
         mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
       parent_of_dashboardView=(CardView) findViewById(R.id.parent_of_dashboardView);
        mDrawer.bringToFront();
        mController= Controller.getCurrentController();
        mController.setListener(this);
        dashboardView = (ViewGroup) findViewById(R.id.dashboardView);
        //Info :dashboard组件放置到屏幕
        dashboardView.post(new Runnable() {
            @Override
            public void run() {
                boardWidth = dashboardView.getWidth();
                boardHeight = dashboardView.getHeight();
                int[] location = new int[2];
                // The board's screen origin turns raw touch coordinates into board coordinates in
                // moveWidget and mOnTouchListener.
                dashboardView.getLocationOnScreen(location);
                dashboardLeft = location[0];
                dashboardTop = location[1];

                setupGridSize();
                loadWidgets();
            }
        });
        /************
         * 初始化WidgetList
         */

        final ListView widgetList = (ListView) findViewById(R.id.widget_list);
        mWidgetListAdapter = new WidgetListAdapter(this);
        widgetList.setAdapter(mWidgetListAdapter);
        widgetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * 从组件列表Drawer布局点击创建控件
             * @param parent
             * @param view
             * @param position
             * @param id
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap adds the widget at its default cell: the scan fills availableGrids so
                // putBlockBack can snap it to the nearest free origin. When nothing fits, the
                // widget is dropped without being added.
                WidgetView.WigetViewMeta meta = (WidgetView.WigetViewMeta) parent.getAdapter().getItem(position);
                Class c = meta.widgetClass;
                WidgetView v = createWidget(c, null);
                if (v != null) {
                    int availableGridCount = scanAvailableGrid(v.getWidgetSize());
                    if (availableGridCount > 0) {
                        dashboardView.addView(v);
                        putBlockBack(v);
                    }
                }
                mDrawer.closeDrawers();
            }
        });
        // Every touch on the list passes through here first. Returning false lets the list still
        // report taps and long clicks, and drag handling runs only while a long click has set
        // mWidgetView.
        widgetList.setOnTouchListener(new View.OnTouchListener() {  //从组件列表Drawer布局拖拽创建控件
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Stored before the null check, so the long-click handler, which fires after this
                // touch event, sees the finger's current position.
                mMotionEvent = event;
                if (mWidgetView == null) {
                    return false;
                }
                int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Releasing ends the drawer drag: the widget snaps to the free origin
                        // closest to where it was dropped, or is removed if it turned red.
                        putBlockBack(mWidgetView);
                        mWidgetView = null;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveWidget(mWidgetView, event);
                        break;
                }
                return false;
            }
        });
        /**
         * 设置长按组件列表的事件,抽屉创建组件并开始拖拽
         */
        widgetList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press creates the widget centred under the finger. The offset is half its
                // layout size, e.g. 131 by 53 for a 262 by 106 widget, and later moves arrive
                // through the list's touch listener.
                WidgetView.WigetViewMeta meta = (WidgetView.WigetViewMeta) parent.getAdapter().getItem(position);
                Class c = meta.widgetClass;
                WidgetView v = createWidget(c, null);
                if (v != null) {
                    int availableGridCount = scanAvailableGrid(v.getWidgetSize());
                    if (availableGridCount > 0) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        mTouchOffset = new Point(params.width / 2, params.height / 2);
                        mWidgetView = v;
                        dashboardView.addView(v);
                        moveWidget(v, mMotionEvent);
                    }
                }
                mDrawer.closeDrawers();
                // Returning false leaves the event unconsumed, so the list keeps receiving the
                // touch stream that drives the drag.
                return false;
            }
        });
    }
    @Override
    protected  void onDestroy(){
        super.onDestroy();
        // Ends the controller session when the activity is destroyed.
        mController.cleanSession();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    /**
     * 选项菜单菜单选项
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if (id == R.id.action_device) {
            Intent intent=new Intent(this, DeviceInfoActivity.class);
            intent.putExtra(OBJECT_ID,mObjectID);
            startActivity(intent);
        }
        // Toggles between run and design mode. onDesignMode calls invalidateOptionsMenu, so
        // onPrepareOptionsMenu then sets the icon again from the new mode.
        if (id == R.id.action_mode) {
            if(mRunmode)
                item.setIcon(R.drawable.ic_micro_running);
            else
                item.setIcon(R.drawable.ic_micro_stop);
            // Leaving design mode saves the board.
            if(!mRunmode)
                saveWidgets();
            onDesignMode(!mRunmode);
            Log.d(TAG,   "mRunmode:" + mRunmode);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * 更换工具栏运行和设计状态图标,根据工具栏两个状态选图标
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu  menu){

        // Invalidating the menu (from onDesignMode or onDeviceUpdate) reruns this method, which
        // picks the icon from mRunmode and the item visibility from the two flags.
        if(mRunmode)
            menu.findItem(R.id.action_mode).setIcon(R.drawable.ic_micro_stop);
        else
            menu.findItem(R.id.action_mode).setIcon(R.drawable.ic_micro_running);

        menu.findItem(R.id.action_device).setVisible(showProfile);
        menu.findItem(R.id.action_mode).setVisible(showRun);

        return true;
    }
    @Override
    protected void onRestart(){
        super.onRestart();
        // Reconnects after a restart only for an MQTTController that is not already connecting.
        if(mController instanceof MQTTController) {
            if (((MQTTController) mController).isConnecting == false) {
                ((MQTTController) mController).connect();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "DashboardActivity.onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);

        // The image and face results are handled only with result code 112 and non-null data, and
        // they are told apart by the request codes the camera and face widgets use.
        if(resultCode==112 ){
            if (data!=null && requestCode == MCameraView.StartActivityFlag) {
                // 图像识别取得数据后 更改UI界面的返回操作
                this.onImageResult(data);
            }else if( data!=null &&requestCode == MFaceIdentifyView.StartActivityFlag ){
                this.onFaceResult(data);
            }
        }
        // Request code SET_PROFILE is the widget settings screen opened from mOnClickListener.
        // Both blocks below run for it: face settings first, then delete or update of mCurrentWidget.
        if(requestCode == SET_PROFILE && data != null){
            onFaceSettingResult(data);
        }
        if (requestCode == SET_PROFILE && data != null) {
            //Info: widget setting callback
            boolean delete=data.getBooleanExtra(WidgetSettingActivity.DELETE, false);
            if(delete){
                // Freeing the widget's cells before removing it lets later placements use them.
                getBlockUp(mCurrentWidget);
                dashboardView.removeView(mCurrentWidget);
                mCurrentWidget = null;
            }else {
                WidgetInfo widget = (WidgetInfo) data.getSerializableExtra(WidgetSettingActivity.WIDGET);
                // Applies the edited settings to the widget that opened the screen.
                mCurrentWidget.fromData(widget);
            }
        }
    }
    /*****
     * 回传过来的页面
     ******/
    public void onImageResult(Intent intent) {
        // Every camera widget on the board shows the picture. If the JSON holds
        // result.words_result.number, that text is passed to the widget's controlAction; a parse
        // error is only printed, and the picture stays loaded.
        String picPath = intent.getStringExtra(MCameraView.PICPATH);
        String json = intent.getStringExtra(MCameraView.JSON);
        Log.d(TAG, "Dash.onActivityResult picPath: " + picPath);
        for (int i = 0; i < dashboardView.getChildCount(); i++) {
            // The cast assumes every child of the board is a WidgetView.
            WidgetView w = (WidgetView) dashboardView.getChildAt(i);
            if (w instanceof MCameraView) {
                MCameraView c = (MCameraView) w;
                // Glide loads the picture into the image view of the widget that showPic returns,
                // falling back to a bundled image on error.
                c = c.showPic(true);
                ImageView pic = c.pic;
                Glide.with(this).load(picPath).error(R.mipmap.touxiang).into(pic);
                try {
                    JSONObject jsonObjects = new JSONObject(json);
                    JSONObject result = jsonObjects.getJSONObject("result");
                    JSONObject words_result = result.getJSONObject("words_result");

                    String number = words_result.getString("number");
                    w.controlAction(number);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public void onFaceResult(Intent intent) {
        String picPath = intent.getStringExtra(MCameraView.PICPATH);
        // A missing "onepeaple" extra becomes an empty string before it is stored on the widget
        // and passed to addUserToSpecial.
        String onePeaple = intent.getStringExtra("onepeaple");
        if(onePeaple==null ){
            onePeaple="";
        }
        String json = intent.getStringExtra(MCameraView.JSON);
        Log.d(TAG, "Dash.onActivityResult picPath: " + picPath);
        for (int i = 0; i < dashboardView.getChildCount(); i++) {
            WidgetView w = (WidgetView) dashboardView.getChildAt(i);
            if (w instanceof MFaceIdentifyView) {
                MFaceIdentifyView c  = (MFaceIdentifyView) w;
                c.onePeaple=onePeaple;
                c.addUserToSpecial(onePeaple);
                // Saving runs once per face widget, after the user has been recorded on it, so the
                // saved board includes that user.
                saveWidgets();// 保存当前的界面设置信息
                c.pic.setVisibility(View.GONE);
                c.add_backgroud.setVisibility(View.VISIBLE);
                c.click_layout.setVisibility(View.INVISIBLE);
                Glide.with(this).load(picPath).error(R.mipmap.touxiang).into(c.add_backgroud);
                JsonParser parser=new JsonParser();
                // The result JSON is parsed with Gson, and its "data" array is handed to the
                // widget's controlAction.
                JsonObject object= parser.parse(json).getAsJsonObject();
                w.controlAction(object.getAsJsonArray("data"));
            }
        }
    }


    /**
     * Info:接收组件配置页面传过来的回调参数
     * Info2:配置人脸识别组件数据
     */
    public void onFaceSettingResult(Intent intent) {
        WidgetInfo widget = (WidgetInfo) intent.getSerializableExtra(WidgetSettingActivity.WIDGET);
        // Only the face modes update face widgets. A delete result (no widget) or a result
        // without a mode is ignored.
        if(widget==null){
            return;
        }
        String backMode=widget.special.mode;
        if(backMode==null){
            return;
        }
        // Uses a substring match, so any mode text containing one of the three face words counts.
        // The same settings go to every face widget on the board, not only to mCurrentWidget.
        if(backMode.contains("faceIdentify")||backMode.contains("faceAddUser")||backMode.contains("faceDeleteUser")){
            for (int i = 0; i < dashboardView.getChildCount(); i++) {
                WidgetView w = (WidgetView) dashboardView.getChildAt(i);
                if (w instanceof MFaceIdentifyView) {
                    MFaceIdentifyView c  = (MFaceIdentifyView) w;
                    c.fromData(widget);
                }
            }
        }
    }

    /**
     * Info: 延迟1秒后把收到的数据分发给界面上的所有控件
     *
     * @param payload 键值对数据
     */
    void showData(final Map payload) {
        Log.d(TAG, "Dashboard  showData() " + payload.toString());
        Handler handler = new Handler(this.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) payload).entrySet()) {
                    String key = entry.getKey();
                    Log.d(TAG, "Dashboard  showData() key: " + key);
                    Log.d(TAG, "Dashboard  showData() val: " + entry.getValue());
                    Log.d(TAG, "Dashboard  showData() count: " + dashboardView.getChildCount());
                    for (int i = 0; i < dashboardView.getChildCount(); i++) {
                        Log.d(TAG, "key :" + key + "  Value: " + entry.getValue());
                        WidgetView v = (WidgetView) dashboardView.getChildAt(i);
                        if (v != null) {
                            Log.d(TAG, "v " + v.toString());
                        }
                        v.receiveData(key.toString(), entry.getValue().toString());
                    }
                }
            }
        }, 1000);
    }

    /**
     * Needs a public constructor taking (Context, WidgetInfo). Any reflection failure is logged
     * and gives null, which callers skip.
     */
    WidgetView createWidget(Class c, WidgetInfo wi) {
        WidgetView v = null;
        try {
            v = (WidgetView) c.getConstructor(Context.class,WidgetInfo.class).newInstance(this,wi);
        } catch (Exception e) {
            Log.e("devlog", "Class:" + c.toString() + "_Exception:" + e.toString());
            return null;
        }

        // A widget n cells wide spans n cells and the n - 1 gaps between them. Example: gridWidth
        // 129, gridHSpace 6 and width 2 give 135 * 2 - 6 = 264 pixels.
        int width = (gridWidth + gridHSpace) * v.getWidgetSize().width - gridHSpace;
        int height = (gridHeight + gridVSpace) * v.getWidgetSize().height - gridVSpace;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        Point position = v.getWidgetPosition();
        // Cell coordinates become pixel margins using the same pitch and offsets as
        // drawGridBackground. This keeps widgets aligned with the painted cells.
        params.leftMargin = position.x * (gridHSpace + gridWidth) + gridLeftMargin;
        params.topMargin = position.y * (gridVSpace + gridHeight) + gridTopMargin;

        v.setLayoutParams(params);

        // Until onDeviceUpdate supplies a description, a placeholder is created and kept in the
        // field, so later widgets share it and mOnClickListener's description check passes.
        if (mThingDescription == null) {
            mThingDescription = new ThingDescription();
            mThingDescription.name = "Temperature";
            mThingDescription.type = "number";
            mThingDescription.interactions = new ArrayList<>();
            mThingDescription.context = new ArrayList<>();
        }
        v.setDescription(mThingDescription);

        // Design-mode listeners are attached by default; onDesignMode(true) removes them.
        v.setOnClickListener(mOnClickListener);
        v.setOnTouchListener(mOnTouchListener);
        v.setOnLongClickListener(mOnLongClickListener);

        // Each widget is tagged with the dashboard's object id.
        v.mDeviceId = mObjectID;
        return v;
    }

    void moveWidget(WidgetView v, MotionEvent event) {
        // Board coordinates of the finger. Example: rawY 300, dashboardTop 250 and offset y 80
        // give a top margin of -30.
        int left = (int) event.getRawX() - dashboardLeft;
        int top = (int) event.getRawY() - dashboardTop;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // getTop() reflects the previous layout pass. A widget above the board turns red, and
        // putBlockBack removes red widgets when dropped.
        if (v.getTop() < 0) {
          v.setCardBackgroundColor(Color.RED);
        } else {
            v.setCardBackgroundColor(getResources().getColor(R.color.colorWidgetBackground));
        }
        left -= mTouchOffset.x;
        top -= mTouchOffset.y;

        params.leftMargin = left;
        params.topMargin = top;
        v.setLayoutParams(params);
    }

    void setupGridSize() {
        int mW = boardWidth;
        int mH = boardHeight;

        // The board is split into equal pitches, and the remainder becomes margin. Example: width
        // 1080 gives pitch 135, gap 6, cell 129 and left margin 3. Height 1000 gives remainder 1,
        // pitch 111, gap 5, cell 106, and top margin 0 + 2 + 1 = 3.
        int horizontalSpace = mW % columnCount;
        int grid = mW / columnCount;
        gridHSpace = grid / 20;
        gridWidth = grid - gridHSpace;
        gridLeftMargin = horizontalSpace / 2 + gridHSpace / 2;
        // An odd remainder adds one extra pixel to the leading margin.
        if (horizontalSpace % 2 == 1)
            gridLeftMargin++;

        int verticalSpace = mH % rowCount;
        grid = mH / rowCount;
        gridVSpace = grid / 20;
        gridHeight = grid - gridVSpace;
        gridTopMargin = verticalSpace / 2 + gridVSpace / 2;
        if (verticalSpace % 2 == 1)
            gridTopMargin++;

        drawGridBackground();
    }

    void drawGridBackground() {
        int mW = boardWidth;
        int mH = boardHeight;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // The bitmap matches the board size; Bitmap.createBitmap rejects a width or height of 0,
        // which is why this runs only after layout.
        Bitmap bmp = Bitmap.createBitmap(mW, mH, conf); // this creates a MUTABLE
        // bitmap

        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();
        // Under the MARS theme the board fill and the cell fill use the same colour; otherwise
        // white cells on a light grey fill are drawn.
        if (theme.equals("MARS")) {
            paint.setColor(Color.parseColor("#191919"));
        } else {
            paint.setARGB(255, 255, 255, 255);
        }
        canvas.drawRect(new Rect(0, 0, mW, mH), paint);

        Paint gridPaint = new Paint();
        if (theme.equals("MARS")) {
            gridPaint.setColor(Color.parseColor("#191919"));
        } else {
            gridPaint.setARGB(255, 221, 221, 221);
        }
        gridPaint.setStyle(Paint.Style.FILL);

        // Cells are drawn with the same pitch and margins that createWidget and putBlockBack use
        // for widget margins.
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                int left = gridLeftMargin + (gridHSpace + gridWidth) * j;
                int top = gridTopMargin + (gridVSpace + gridHeight) * i;
                canvas.drawRect(new Rect(left, top, left + gridWidth, top + gridHeight), gridPaint);
            }
        }
        dashboardView.setBackground(new BitmapDrawable(getResources(), bmp));
    }

    /**
     * 扫描可用的grid
     * @param size
     * @return 返回可用grid个数
     */
    int scanAvailableGrid(Size size) {
        int width = size.width;
        int height = size.height;
        availableGrids.clear();

        // Origin ranges keep the widget inside the board: a width of 2 in 8 columns tries columns
        // 0 to 6. A size larger than the board tries none and returns 0.
        for (int c = 0; c < columnCount - width + 1; c++) {
            for (int r = 0; r < rowCount - height + 1; r++) {
                boolean available = true;
                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < height; j++) {
                        // Any occupied cell under the candidate rejects it. The breaks stop
                        // checking as soon as one is found.
                        if (gridPosition[c + i + (r + j) * columnCount]) {
                            available = false;
                            break;
                        }
                    }//j
                    if (!available)
                        break;
                }//i
                if (!available)
                    continue;

                // The list fills column by column, so among equal distances getClosestGrid keeps
                // the lowest column and then the lowest row.
                Point p = new Point(c, r);
                availableGrids.add(p);
            }//r
        }//c

        return availableGrids.size();
    }

    Point getClosestGrid(int left, int top, Size size) {
        // Compares squared distances, so no square root is needed. The starting value is larger
        // than any on-screen distance.
        double distance = 1E10;
        Point result = new Point(0, 0);

        for (Point p : availableGrids) {
            // A candidate's position is its cell index times the pitch, without the grid margins,
            // and is compared with the widget's layout margins.
            Point location = new Point((gridHSpace + gridWidth) * p.x, (gridVSpace + gridHeight) * p.y);
            double dis = Math.pow(location.x - left, 2) + Math.pow(location.y - top, 2);
            if (dis < distance) {
                distance = dis;
                result = p;
            }
        }
        // With no available origins the result stays (0, 0).
        return result;
    }
    void getBlockUp(WidgetView block) {
        Point position = block.getWidgetPosition();

        // Drag mode lets mOnTouchListener move the widget. The higher elevation (10 against 5 at
        // rest) lifts it visually.
        block.mDragMode = true;
        ViewCompat.setElevation(block, 10);
        Size size = block.getWidgetSize();
        for (int i = 0; i < size.width; i++) {
            for (int j = 0; j < size.height; j++) {
                // Frees the widget's own cells, so it can be dropped back where it was.
                gridPosition[position.x + i + (position.y + j) * columnCount] = false;
            }
        }//j
        // Brings the widget to the front of the board's child order, which is also the order
        // saveWidgets writes.
        block.bringToFront();
        // Fills availableGrids for this size, which putBlockBack needs at release.
        scanAvailableGrid(size);
    }

    void putBlockBack(final WidgetView block) {
        // 红色背景表示控件被拖出了面板,移除它
        if (block.getCardBackgroundColor().getDefaultColor() == Color.RED) {
            // Removal is posted, so it runs after the current touch handling. The widget's cells
            // were already freed and are not marked again.
            dashboardView.post(new Runnable() {
                @Override
                public void run() {
                    dashboardView.removeView(block);
                }
            });
            return;
        }
        //Info:把控件放到最近的可用grid
        Size size = block.getWidgetSize();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) block.getLayoutParams();
        // Snaps to the free origin nearest to the current margins. availableGrids must come from a
        // scan made with this widget's size.
        Point position = getClosestGrid(params.leftMargin, params.topMargin, size);
        block.mDragMode = false;
        ViewCompat.setElevation(block, 5);
        for (int i = 0; i < size.width; i++) {
            for (int j = 0; j < size.height; j++) {
                // Marks the new cells occupied before the widget's position and margins are
                // updated to match.
                gridPosition[position.x + i + (position.y + j) * columnCount] = true;
            }
        }//j
        block.setWidgetPosition(position);
        params.leftMargin = position.x * (gridHSpace + gridWidth) + gridLeftMargin;
        params.topMargin = position.y * (gridVSpace + gridHeight) + gridTopMargin;
        block.setLayoutParams(params);
    }

    private void loadWidgets() {
        // The progress dialog cannot be cancelled; onDeviceUpdate dismisses it. The widget list
        // arrives later through onWidgetList.
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.setMessage(getResources().getString(R.string.widget_load_list));
        mDialog.show();
        mController.getWidgetList(mToken, mObjectID);
    }
    @Override
    public void onConnectState(boolean isConnect){
    }

    @Override
    public void onDeviceUpdate(Device device,ThingDescription thingDescription){
        this.mDevice=device;
        this.mThingDescription = thingDescription;
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // A missing device or a public IoT dashboard hides both the device and mode items;
        // invalidateOptionsMenu applies this through onPrepareOptionsMenu.
        if (this.mDevice == null) {
            showProfile = false;
            showRun = false;
            invalidateOptionsMenu();//重写ActicityMenu
        }
        //  公共设备 开发功能隐藏
        if (mIsPublic && controllerType==CONTROLLER_TYPE_IOT) {
            showProfile = false;
            showRun = false;
            invalidateOptionsMenu();
        }
    }

    @Override
    public void showPublicDeviceDialog(String key,Object data){
        // Shows the public-device notice with a Confirm button that only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.is_public_device)
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /*************************
     * Info :根据组件列表信息 解析器创建组件并加载到界面上
     *************************/
    @Override
    public void onWidgetList(WidgetList widgetList){
        List<WidgetInfo> widgets = widgetList.widgets;
        // The project's widget theme replaces the default only when the project and its theme are
        // present.
        if (widgetList.project != null && widgetList.project.widgetsTheme != null) {
            theme = widgetList.project.widgetsTheme;
        }
        for (int i = 0; i < widgets.size(); i++) {  //根据List大小创建控件
            WidgetInfo data = widgets.get(i);

            Log.d(TAG, "DashboardActivity中:\r\n" +
                    "widgetlist.size():" + widgets.size() + "\r\n" +
                    "组件" + data.widget.component + "\r\n" +
                    "data.deviceId:" + data.deviceId + "\r\n" +
                    "data.source:" + data.source + "\r\n" +
                    "data.target:" + data.target + "\r\n" +
                    "data.title:" + data.title + "\r\n" +
                    "data.v:" + data.v + "\r\n" +
                    "x:" + data.position.x + "\r\n" +
                    "y:" + data.position.y + "\r\n" +
                    "data.order:" + data.order + "\r\n" +
                    "data.color:" + data.color + "\r\n" +
                    "data.backgroundURL:" + data.backgroundURL + "\r\n" +
                    "data.widget.io:" + data.widget.io + "\r\n" +
                    "data.widget.rows行:" + data.widget.rows + "\r\n" +
                    "data.widget.cols列:>" + data.widget.cols);


            String component=data.widget.component;
            // Under the MARS theme, stored components that already carry "Mars" (as a saved MARS
            // board holds them) are used as they are. The rest are renamed by replacing their
            // first character with "Mars", e.g. "MButton" becomes "MarsButton".
            if(theme != null && theme.equals("MARS")  && !data.widget.component.contains("Mars")){
                component="Mars" + data.widget.component.substring(1);
                parent_of_dashboardView.setCardBackgroundColor(Color.parseColor("#191919"));
            }

            // Component names are looked up in WidgetView.mWidgetMap. If a name is missing, "M"
            // plus the text after its fourth character is tried, so "MarsButton" falls back to
            // "MButton". Unknown components are skipped.
            Class c = (Class) WidgetView.mWidgetMap.get(component);

            if(c==null){
              c = (Class) WidgetView.mWidgetMap.get("M"+component.substring(4));
            }

            if (c == null)   //找不到控件类
                continue;
            WidgetView widget = createWidget(c, data);    //Info: 根据wiget list信息创建控件

            if (widget != null) {
                // MARS styling is applied per widget, and the grid background is repainted each
                // time.
                if(theme != null && theme.equals("MARS")){
                    widget.mTitleview.setTextColor(Color.parseColor("#F9D7AE"));
                    widget.setCardBackgroundColor(MarsTheme.MARS_BACKGROUND);
                    theme = widgetList.project.widgetsTheme;
                    drawGridBackground();
                }
            }
            if (widget != null) {
                // Added before relocating; putBlockBack reads the margins createWidget set.
                dashboardView.addView(widget);
                Size size = widget.getWidgetSize();
                Point position = widget.getWidgetPosition();
                // A stored position that collides with an already placed widget is moved to the
                // nearest free origin for its size. Otherwise its own cells are marked occupied.
                boolean overlaps = false;
                for (int ii = 0; ii < size.width; ii++) {
                    for (int j = 0; j < size.height; j++) {
                        if (gridPosition[position.x + ii + (position.y + j) * columnCount]) {
                            overlaps = true;
                            break;
                        }
                    }//j
                    if (overlaps)
                        break;
                }//ii
                if (overlaps) {
                    scanAvailableGrid(size);
                    putBlockBack(widget);
                } else {
                    for (int ii = 0; ii < size.width; ii++) {
                        for (int j = 0; j < size.height; j++) {
                            gridPosition[position.x + ii + (position.y + j) * columnCount] = true;
                        }
                    }//j
                }
            }
        }
    }
    @Override
    public void onWidgetSave(boolean isBackOpen){
    }
    @Override
    public void onShowDataFromBluetooth(Map mapData){
        Log.d(TAG, "Dashboard   onShowDataFromBluetooth()");
        // Data from the controller is shown through the delayed broadcast in showData.
        showData(mapData);
    }
    /**
     * Info:更改运行/设计模式按扭状态
     *
     * @param runMode boolean true:running ui点击事件不可用, false: design ui 点击事件可用
     */
    @Override
    public void onDesignMode(boolean runMode){
        int count = dashboardView.getChildCount();//getChildCount()包含所有的组件数量
        mRunmode = runMode;
        for (int i = 0; i < count; i++) {   //获取子View控件 并设置运行/设计模式的事件监听
            WidgetView v = (WidgetView) dashboardView.getChildAt(i);
            // Each widget is told the mode, since the widgets' own run-time handling depends on
            // it.
            v.widgetEnableMode(runMode);
            if (runMode) {
                v.setOnClickListener(null);
                v.setOnTouchListener(null);
                v.setOnLongClickListener(null);
            } else {
                v.setOnClickListener(mOnClickListener);
                v.setOnTouchListener(mOnTouchListener);
                v.setOnLongClickListener(mOnLongClickListener);
            }
        }

        if (runMode) {
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);//锁定抽屉布局关闭
            dashboardView.setOnClickListener(null);
            mController.connect();
        } else {  //设计模式
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);//解除抽屉布局锁定
            dashboardView.setOnClickListener(new View.OnClickListener() {  //点击面板打开组件抽屉
                @Override
                public void onClick(View v) {
                    mDrawer.openDrawer(Gravity.END);
                }
            });
            mController.disconnect();
        }
        invalidateOptionsMenu();// 更新工具栏图标显示
    }

    @Override
    public void onProjectID(String projectID){
        // When the controller reports a different project id, the user can return (finish) or
        // continue; matching ids show nothing.
        if (!mObjectID.equals(projectID)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_project_conflict)
                    .setPositiveButton(getText(R.string.return_), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(getText(R.string.continue_), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    public void saveWidgets() {
        // Builds a fresh list from the board's current children in child order, using each
        // widget's toData, attaches the current device and hands it to the controller for storage
        // under mObjectID.
        WidgetList widget = new WidgetList();
        int count = dashboardView.getChildCount();//getChildCount()包含所有的组件数量
        for (int i = 0; i < count; i++) {
            WidgetView v = (WidgetView) dashboardView.getChildAt(i);
            WidgetInfo data = new WidgetInfo();
            v.toData(data);
            widget.widgets.add(data);
        }
        widget.device = mDevice;
        mController.putWidgetList(mObjectID, widget);
    }

    @Override
    public void onBackPressed() {   //关闭抽屉布局
        // super.onBackPressed is not called, so the back key only closes an open drawer and never
        // leaves the activity here.
        if (mDrawer.isDrawerOpen(Gravity.END)) {
            mDrawer.closeDrawer(Gravity.END);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_dashboard;
    }

    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            WidgetView v = (WidgetView) view;
            // The offset is recorded on every ACTION_DOWN, before drag mode is known, because the
            // long click that lifts the widget fires only after the down event. Example: raw x
            // 500, dashboardLeft 0 and view left 450 give offset x 50.
            int action = MotionEventCompat.getActionMasked(event);
            switch (action) {
                case MotionEvent.ACTION_DOWN:  //开始拖拽  记录触摸点相对控件左上角的偏移
                    mTouchOffset = new Point((int) event.getRawX() - dashboardLeft - view.getLeft(),
                            (int) event.getRawY() - dashboardTop - view.getTop());
            }
            // Drag handling runs only for a lifted widget. Releasing snaps it and consumes the
            // event; other events return false so clicks and long clicks still work.
            if (v.mDragMode) {

                switch (action) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        putBlockBack(v);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        moveWidget(v, event);
                }
            }
            return false;
        }
    };
    //Info:弹出组件配置界面
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Settings open only once both a description and a device are known. The screen
            // receives a snapshot of the widget, its icon, the device and the description.
            if (mThingDescription != null && mDevice != null) {
                mCurrentWidget = (WidgetView) v;
                Intent intent = new Intent(DashboardActivity.this, WidgetSettingActivity.class);
                WidgetInfo widgetInfo = new WidgetInfo();
                mCurrentWidget.toData(widgetInfo);
                intent.putExtra(WidgetSettingActivity.WIDGET, widgetInfo);
                intent.putExtra(WidgetSettingActivity.WIDGET_ICON, mWidgetListAdapter.getWidgetIcon(mCurrentWidget));
                intent.putExtra(WidgetSettingActivity.DEVICE,mDevice);
                intent.putExtra(WidgetSettingActivity.DESCRIPTION,mThingDescription);

                // The result returns to onActivityResult with SET_PROFILE, where mCurrentWidget is
                // updated or deleted.
                startActivityForResult(intent, SET_PROFILE);
            } else {
                Toast.makeText(DashboardActivity.this, R.string.Dashboard_no_thingdescription, Toast.LENGTH_LONG).show();
            }
        }
    };
    View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long click; the lifted widget then follows the move
            // events in mOnTouchListener.
            WidgetView wv = (WidgetView) v;
            getBlockUp(wv);
            return true;
        }
    };
}
