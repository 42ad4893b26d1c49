/*
 * Abstract card view that is the base of every dashboard widget. Its constructor inflates the
 * shared layout, calls the initWidget hook and then loads saved settings through fromData. toData
 * writes the view's state back to a WidgetInfo, using the static mWidgetMap to turn the runtime
 * class into a component name. Outgoing values go through controlAction, which relies on the
 * action and property lists that setDescription fills. Incoming values pass through receiveData to
 * showData on the main thread, and run mode decides whether touches reach child controls.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvevel.mdashboard.Controller;
import com.jalvevel.mdashboard.MQTTController;
import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.Interaction;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.ThingDescription;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class WidgetView extends CardView {
	public LinearLayout mContainer;
	public TextView mTitleview;
	public boolean mDragMode = false;
	private boolean mRunmode = false;
	/**
	 * Bit set: CONTROL (1) and DATA (2) can be combined, so a widget that both sends and shows a
	 * value holds 3. DISPLAYONLY (0) means no bits are set.
	 */
	private int widgetType = WIDGET_TYPE_DISPLAYONLY;
	protected Size widgetSize = new Size(1, 1);
	private Point widgetPosition = new Point(0, 0);
	public String mFieldName = "";
	public String mDeviceId = "";
	public WidgetInfo mWidgetInfo;
	/**
	 * Plain 24-bit RGB with no alpha byte, matching the "#ACE329" default that fromData falls back
	 * to.
	 */
	public int widgetColor = 0xACE329;
	/**
	 * Interaction names that setDescription classifies as actions or writable properties;
	 * controlAction looks mFieldName up in them.
	 */
	ArrayList<String> actionList = new ArrayList<String>();
	ArrayList<String> propertyList = new ArrayList<String>();
	ThingDescription mThingDescription;
	private View widgetControl;
	private WidgetViewListner listner;
	/**
	 * One raw table holds both directions: String keys map to widget classes and Class keys map
	 * back to component names. The two key types are never equal, so the entries cannot clash.
	 */
	static public Hashtable mWidgetMap = new Hashtable();

	public static int WIDGET_TYPE_DISPLAYONLY = 0;
	public static int WIDGET_TYPE_CONTROL = 1;
	public static int WIDGET_TYPE_DATA = 2;

	public static String POSITION_X = "WidgetView.position.x";
	public static String POSITION_Y = "WidgetView.position.y";
	public static String SIZE_WIDTH = "WidgetView.size.width";
	public static String SIZE_HEIGHT = "WidgetView.size.height";
	public static String TITLE = "WidgetView.title";
	public static String TYPE = "WidgetView.widgetType";
	public static String FIELD_NAME = "WidgetView.fieldName";
	public static String CLASS = "WidgetView.class";

	static {
		// Each widget is registered as a name-to-class pair and a class-to-name pair, so loading
		// and saving use the same table.
		mWidgetMap.put("MLabel", WidgetLabel.class);
		mWidgetMap.put(WidgetLabel.class, "MLabel");

		mWidgetMap.put("MButton", WidgetButton.class);
		mWidgetMap.put(WidgetButton.class, "MButton");

		mWidgetMap.put("MLed", WidgetLed.class);
		mWidgetMap.put(WidgetLed.class, "MLed");

		mWidgetMap.put("MTimePicker", WidgetTimePicker.class);
		mWidgetMap.put(WidgetTimePicker.class, "MTimePicker");

		mWidgetMap.put("MDatePicker", WidgetDatePicker.class);
		mWidgetMap.put(WidgetDatePicker.class, "MDatePicker");

		mWidgetMap.put("MSlider", WidgetSlider.class);
		mWidgetMap.put(WidgetSlider.class, "MSlider");

		mWidgetMap.put("MRangeSlider", WidgetRangeSlider.class);
		mWidgetMap.put(WidgetRangeSlider.class, "MRangeSlider");

		mWidgetMap.put("MSelector", WidgetSelector.class);
		mWidgetMap.put(WidgetSelector.class, "MSelector");

		mWidgetMap.put("MSwitch", WidgetSwitch.class);
		mWidgetMap.put(WidgetSwitch.class, "MSwitch");

		mWidgetMap.put("MToggle", WidgetToggle.class);
		mWidgetMap.put(WidgetToggle.class, "MToggle");

		mWidgetMap.put("MInput", WidgetInput.class);
		mWidgetMap.put(WidgetInput.class, "MInput");

		mWidgetMap.put("MOutput", WidgetOutput.class);
		mWidgetMap.put(WidgetOutput.class, "MOutput");

		mWidgetMap.put("MJoyPad", WidgetJoypad.class);
		mWidgetMap.put(WidgetJoypad.class, "MJoyPad");

		mWidgetMap.put("MColorPicker", WidgetColorPicker.class);
		mWidgetMap.put(WidgetColorPicker.class, "MColorPicker");

		mWidgetMap.put("MLedMatrix", MLedMatrix.class);
		mWidgetMap.put(MLedMatrix.class, "MLedMatrix");

		mWidgetMap.put("MVoiceCmd", VoiceInputView.class);
		mWidgetMap.put(VoiceInputView.class, "MVoiceCmd");

		mWidgetMap.put("MCamera", MCameraView.class);
		mWidgetMap.put(MCameraView.class, "MCamera");

		mWidgetMap.put("MFaceIdentify", MFaceIdentifyView.class);
		mWidgetMap.put(MFaceIdentifyView.class, "MFaceIdentify");

		mWidgetMap.put("MVoiceOutput", VoiceOutput.class);
		mWidgetMap.put(VoiceOutput.class, "MVoiceOutput");

		mWidgetMap.put("MTrafficLights", WidgetURLImage.class);
		mWidgetMap.put(WidgetURLImage.class, "MTrafficLights");

		mWidgetMap.put("MChatBot", MChatBot.class);
		mWidgetMap.put(MChatBot.class, "MChatBot");

		//Mars设备显示widget
		mWidgetMap.put("MarsLedMatrix", MLedMatrix.class);
		// A later put for a class key replaces the earlier name. MLedMatrix, WidgetLed and
		// WidgetURLImage therefore map back to their "Mars" names in toData, while both names
		// still resolve to the same class.
		mWidgetMap.put(MLedMatrix.class, "MarsLedMatrix");

		mWidgetMap.put("MarsLabel", WidgetLabel_Mars.class);
		mWidgetMap.put(WidgetLabel_Mars.class, "MarsLabel");

		mWidgetMap.put("MarsButton", WidgetButton_Mars.class);
		mWidgetMap.put(WidgetButton_Mars.class, "MarsButton");

		mWidgetMap.put("MarsLed", WidgetLed.class);
		mWidgetMap.put(WidgetLed.class, "MarsLed");

		mWidgetMap.put("MarsSlider", WidgetSlider_Mars.class);
		mWidgetMap.put(WidgetSlider_Mars.class, "MarsSlider");

		mWidgetMap.put("MarsSelector", WidgetSelector_Mars.class);
		mWidgetMap.put(WidgetSelector_Mars.class, "MarsSelector");

		mWidgetMap.put("MarsJoyPad", WidgetJoypad_Mars.class);
		mWidgetMap.put(WidgetJoypad_Mars.class, "MarsJoyPad");

		mWidgetMap.put("MarsTrafficLights", WidgetURLImage.class);
		mWidgetMap.put(WidgetURLImage.class, "MarsTrafficLights");
	}

	public static class WigetViewMeta {
		public String widgetName;
		public String widgetDesc;
		public Class widgetClass;
		public int widgetIcon;
	}
	Context mContext;
	public WidgetView(Context context, WidgetInfo widgetInfo) {
		this(context, widgetInfo, "");
	}
	/**
	 * Order matters. The layout is inflated before initWidget so subclasses can add views to
	 * mContainer, and fromData runs last so it finds those views ready. initWidget runs inside the
	 * superclass constructor, before any subclass field initializers, so values it assigns to
	 * subclass fields can be overwritten afterwards.
	 */
	public WidgetView(Context context, final WidgetInfo widgetInfo, String title) {
		super(context);
		mWidgetInfo = widgetInfo;
		mContext = context;
		setRadius(7.0f);
		setCardBackgroundColor(getResources().getColor(R.color.colorWidgetBackground));
		// Passing this as the root attaches the inflated layout directly to the card, so root is
		// this view and the lookups search its children.
		View root = inflate(context, R.layout.widget_view, this);
		mContainer = (LinearLayout) root.findViewById(R.id.container);
		mTitleview = (TextView) root.findViewById(R.id.textTitle);
		mTitleview.setText(title);
		initWidget(context);
		if (widgetInfo != null) {
			fromData(widgetInfo);
		}
	}

	/**
	 * Classifies by the first type entry only: "Action" names go to actionList, and writable
	 * "Property" names go to propertyList. Names already present are skipped, and the lists are
	 * never cleared, so repeated calls only add to them.
	 */
	public void setDescription(ThingDescription thingDescription) {
		mThingDescription = thingDescription;
		if (thingDescription.interactions != null && thingDescription.interactions.size() > 0) {
			for (Interaction interaction : thingDescription.interactions) {
				if (interaction != null && interaction.type != null && !interaction.type.get(0).equals("")) {
					if (interaction.type.get(0).equalsIgnoreCase("Action") && !actionList.contains(interaction.name)) {
						actionList.add(interaction.name);
					} else if (interaction.writable) {
						if (interaction.type.get(0).equalsIgnoreCase("Property") && !propertyList.contains(interaction.name)) {
							propertyList.add(interaction.name);
						}
					}
				}
			}
		}
	}

	/**
	 * Layout params are replaced unless their class is exactly LinearLayout.LayoutParams, so the
	 * control fills the container. The control is then remembered in widgetControl.
	 */
	void addWidgetControl(View view) {
		ViewGroup.LayoutParams paramOld = view.getLayoutParams();
		if (paramOld == null || !paramOld.getClass().equals(LinearLayout.LayoutParams.class)) {
			view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		mContainer.addView(view);
		widgetControl = view;
	}

	/**
	 * Hook that subclasses override to build their controls; the base version does nothing.
	 */
	public void initWidget(Context context) {
	}

	public Point getWidgetPosition(){
		return widgetPosition;
	}
	public Size getWidgetSize() {
		return widgetSize;
	}

	void setWidgetViewListner(WidgetViewListner widgetViewListner) {
		this.listner = widgetViewListner;
	}

	public void setWidgetPosition(Point widgetPosition) {
		this.widgetPosition =  widgetPosition;
	}

	void setWidgetType(int widgetType) {
		this.widgetType = widgetType;
	}

	public int getWidgetType() {
		return widgetType;
	}


	/**
	 * With an MQTTController, a field listed as an action is sent with true and a writable
	 * property with false. A field in neither list sends nothing. Any other controller always
	 * receives true.
	 */
	public void controlAction(Object argument) {
		Controller controller = Controller.getCurrentController();
		if (controller instanceof MQTTController) {
			if (actionList.contains(mFieldName)) {
				((MQTTController)controller).sendData(true, mFieldName, argument);
			} else if (propertyList.contains(mFieldName)) {
				((MQTTController)controller).sendData(false, mFieldName, argument);
			}
		} else controller.sendData(true, mFieldName, argument);
	}

	/**
	 * Default listener whose callback does nothing; subclasses override sendControlAction.
	 */
	static public class WidgetViewListner {
		void sendControlAction(String fieldName, Object object) {
		}
	}


	/**
	 * Field names match ignoring case. showData is posted to the main looper, so a value arriving
	 * on a background thread is drawn later on the UI thread, not during this call.
	 */
	public void receiveData(String fieldName, final Object data) {
		Log.d("program", "WidgetView中receiveData()方法中接收的json____:"+fieldName+" :"+data.toString());
		Log.d("program", "WidgetView中receiveData()方法中 mFieldName__:"+mFieldName);

		if (mFieldName.equalsIgnoreCase(fieldName)) {
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				public void run(){
					showData(data);
				}
			});
		}
	}

	/**
	 * Default does nothing; widgets that display values override it.
	 */
	void showData(Object data) {
		return;
	}

	/**
	 * Example: widgetColor 0xFFACE329 is masked to 0xACE329 and formatted as "#ACE329". order is
	 * this view's index in its parent, so the view must be attached to a ViewGroup. widgetType 3
	 * yields io "oi", with mFieldName written as both source and target.
	 */
	public void toData(WidgetInfo widgetInfo) {
		widgetInfo.widget.component = (String) mWidgetMap.get(this.getClass());
		widgetInfo.title = mTitleview.getText().toString();
		widgetInfo.color = String.format("#%06X", 0xFFFFFF & widgetColor);
		widgetInfo.position.x = widgetPosition.x;
		widgetInfo.position.y = widgetPosition.y;
		widgetInfo.widget.cols = widgetSize.width;
		widgetInfo.widget.rows = widgetSize.height;
		widgetInfo.order = ((ViewGroup)(getParent())).indexOfChild(this);
		StringBuilder stringBuilder = new StringBuilder("");
		if ((widgetType & WIDGET_TYPE_DATA) > 0) {
			stringBuilder.append("o");
			widgetInfo.source = mFieldName;
		}
		if ((widgetType & WIDGET_TYPE_CONTROL) > 0) {
			stringBuilder.append("i");
			widgetInfo.target = mFieldName;
		}
		widgetInfo.widget.io = stringBuilder.toString();

		// If copying the options throws, for example when mWidgetInfo is null, the exception is
		// logged and swallowed. All fields set above stay written.
		try {
			if(widgetInfo.special == null) {
				widgetInfo.special = new Special();
			}
			if(widgetInfo.special.options == null) {
				widgetInfo.special.options = "";
			}
			widgetInfo.special.options = mWidgetInfo.special.options;
		}catch (Exception e){
			Log.d("program", "toData中的异常: "+e.toString());
		}
	}

	/**
	 * widget.io must be non-null. Type bits are only ORed in, never cleared. When io holds both
	 * "o" and "i", mFieldName ends up as target. Size is not read here, so widgetSize keeps
	 * whatever value it already has.
	 */
	public void fromData(WidgetInfo widgetInfo) {
		mTitleview.setText(widgetInfo.title);
		if(widgetInfo.special == null) {
			widgetInfo.special = new Special();
		}
		if(widgetInfo.color == null) {
			widgetInfo.color = "#ACE329";
		}
		// parseColor returns ARGB with alpha 0xFF; toData strips that byte again when saving.
		widgetColor = Color.parseColor(widgetInfo.color);
		widgetPosition = new Point(widgetInfo.position.x, widgetInfo.position.y);
		if (widgetInfo.widget.io.contains("o")) {
			widgetType |= WIDGET_TYPE_DATA;
			mFieldName = widgetInfo.source;
		}
		if (widgetInfo.widget.io.contains("i")) {
			widgetType |= WIDGET_TYPE_CONTROL;
			mFieldName = widgetInfo.target;
		}
	}

	/**
	 * Exact class equality, so only the listed classes get a settings fragment. Slider and
	 * RangeSlider share FragmentRange, Switch and Toggle share FragmentSwitch, and every other
	 * class gets null.
	 */
	static public Fragment getProfileFragment(WidgetInfo widgetInfo, Class widgetClass) {
		if (widgetClass.equals(WidgetButton.class)) {
			FragmentButton fragmentProfile = new FragmentButton();
			fragmentProfile.setWidgetInfo(widgetInfo);
			return fragmentProfile;
		}
		if (widgetClass.equals(WidgetRangeSlider.class)) {
			FragmentRange fragmentProfile = new FragmentRange();
			fragmentProfile.setWidgetInfo(widgetInfo);
			return fragmentProfile;
		}
		if (widgetClass.equals(WidgetSlider.class)) {
			FragmentRange fragmentProfile = new FragmentRange();
			fragmentProfile.setWidgetInfo(widgetInfo);
			return fragmentProfile;
		}
		if (widgetClass.equals(WidgetSwitch.class)) {
			FragmentSwitch fragmentProfile = new FragmentSwitch();
			fragmentProfile.setWidgetInfo(widgetInfo);
			return fragmentProfile;
		}
		if (widgetClass.equals(WidgetToggle.class)) {
			FragmentSwitch fragmentProfile = new FragmentSwitch();
			fragmentProfile.setWidgetInfo(widgetInfo);
			return fragmentProfile;
		}
		if (widgetClass.equals(WidgetSelector.class)) {
			FragmentSelector fragmentProfile = new FragmentSelector();
			fragmentProfile.setWidgetInfo(widgetInfo);
			return fragmentProfile;
		}
		if (widgetClass.equals(WidgetLed.class)) {
			FragmentLED led_fragment = new FragmentLED();
			led_fragment.setWidgetInfo(widgetInfo);
			return led_fragment;
		}
		return null;
	}

	public void widgetEnableMode(boolean runMode) {
		mRunmode = runMode;
	}

	/**
	 * In run mode touches pass through to child controls. Otherwise every gesture is taken here
	 * and fed to this view's own onTouchEvent, so children never receive it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		if(mRunmode) return false;
		onTouchEvent(motionEvent);
		return true;
	}

}
