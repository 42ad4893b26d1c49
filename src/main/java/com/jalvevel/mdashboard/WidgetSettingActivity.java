/*
 * Lets the user edit one dashboard widget and hands the edited WidgetInfo back to the caller. The
 * widget's settings are its binding to an interaction of a device description, its color and
 * title, and a per-component mode or options. onCreate reads the description, widget and device
 * from the intent extras. It fills a category spinner and a name spinner from the description's
 * interactions, choosing them by the widget's io string, then preselects the current binding.
 * Color, title and camera or face mode are written into the shared mWidgetData as they change. The
 * binding and face options are copied in only by closeProfile, which runs on back or home and
 * returns the widget under WIDGET with RESULT_OK. The delete button returns DELETE instead.
 */
package com.jalvevel.mdashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvevel.mdashboard.model.Device;
import com.jalvevel.mdashboard.model.Interaction;
import com.jalvevel.mdashboard.model.Property;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.ThingDescription;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.widget.WidgetView;

import java.util.ArrayList;
import java.util.List;

public class WidgetSettingActivity extends BaseActivity {

    /**
     * Intent extra keys shared with the caller: DESCRIPTION, DEVICE, WIDGET and WIDGET_ICON are
     * read in onCreate, while WIDGET and DELETE are written into the result intent.
     */
    public static String DESCRIPTION = "com.jalvevel.Description";
    public static String DEVICE = "com.jalvevel.Device";
    public static String WIDGET = "com.jalvevel.Widget";
    public static String DELETE = "com.jalvevel.Delete";
    public static String WIDGET_ICON = "com.jalvevel.WidgetIcon";
    /**
     * Label that initSpinner puts ahead of the given items, so position 0 means nothing chosen.
     */
    private static String NONE = "None";
    /**
     * adapter backs mSpinner with categories; adapter3 backs mSpinner3 and is rebuilt by whichever
     * initSpinner3 method matches the widget's component.
     */
    ArrayAdapter<String> adapter;
    ArrayAdapter<String> adapter3;

    String TAG = "program";

    /**
     * adapter_right backs mSpinner2 and is refilled from values_right each time, so spinner
     * positions match list indexes; names holds the categories shown in mSpinner at the same
     * positions the category listeners look up.
     */
    ArrayAdapter<String> adapter_right;
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> values_right = new ArrayList<>();

    List<Property> mProperties;
    Device mDevice;
    ThingDescription mDescription;
    WidgetInfo mWidgetData;
    /**
     * Shared by the camera and face spinner listeners: the first selection callback only clears
     * it, so the mode set before the spinner was shown is not overwritten until the user picks
     * again.
     */
    boolean isFirst = true;
    boolean isVoice = true;
    private ImageView mAvatar;
    /**
     * The widget's io string: "i" marks a control widget bound through target, "o" a data widget
     * bound through source, and both letters run both setup blocks.
     */
    private String mType;
    private EditText options;
    private AppCompatSpinner mSpinner;
    private AppCompatSpinner mSpinner2;
    private AppCompatSpinner mSpinner3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_profile);

        // A missing description is tolerated below, but the widget extra must be present, because
        // its widget.io is read without a check.
        mDescription = (ThingDescription) getIntent().getSerializableExtra(DESCRIPTION);
        mWidgetData = (WidgetInfo) getIntent().getSerializableExtra(WIDGET);
        mDevice = (Device) getIntent().getSerializableExtra(DEVICE);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter_right = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        mSpinner = (AppCompatSpinner) findViewById(R.id.spinnerName);
        mSpinner2 = (AppCompatSpinner) findViewById(R.id.spinnerName2);

        // Any exception while building the voice spinner is only logged, so the rest of the screen
        // is still set up.
        try {
            initSpinner3_voice();
        } catch (Exception e) {
            Log.d(TAG, "initSpinner3_voice: " + e.toString());
        }

        // Each init method acts only for its own component name, so at most one of the three fills
        // and shows mSpinner3.
        initSpinner3_pic();
        initSpinner3_face();
        // Loads special.options into the options field, creating special and an empty options
        // string when they are missing.
        initOptions();

        mAvatar = (ImageView) findViewById(R.id.imageView);
        // An icon of 0 means the caller passed none, and the avatar is hidden rather than shown
        // empty.
        int icon = getIntent().getIntExtra(WIDGET_ICON, 0);
        if (icon == 0) {
            mAvatar.setVisibility(View.GONE);
        } else {
            mAvatar.setImageResource(icon);
        }

        // Read here because later steps, the listeners and closeProfile all branch on the letters
        // it contains.
        mType = mWidgetData.widget.io;
        // The current binding; its category and field are preselected below.
        final String bound = mType.contains("i") ? mWidgetData.target : mWidgetData.source;
        // The heading follows "i" first, so a widget with both letters is labelled as control.
        TextView textView = (TextView) findViewById(R.id.textViewProfile);
        if (mType.contains("i")) {
            textView.setText(R.string.profile_control);
        } else {
            textView.setText(R.string.profile_data);
        }

        if (mType.contains("o")) {
            if (mDescription != null && mDescription.interactions != null &&
                    mDescription.interactions.size() > 0) {

                // names collects each category offered in mSpinner once. values_right starts with
                // the Property names, so mSpinner2 has items before any category is chosen.
                for (Interaction interaction : mDescription.interactions) {
                    // Interactions with no type are skipped; only the first type entry decides the
                    // category.
                    if (interaction.type == null || interaction.type.size() == 0) continue;
                    if (interaction.type.get(0).equalsIgnoreCase("Property") && !names.contains("Property")) {
                        names.add(interaction.type.get(0));
                    }
                    if (interaction.type.get(0).equalsIgnoreCase("Event") && !names.contains("Event")) {
                        names.add(interaction.type.get(0));
                    }
                    if (interaction.type.get(0).equals("Property") && !values_right.contains(interaction.name)) {
                        values_right.add(interaction.name);
                    }
                }
            }
            // The right spinner gets its adapter before the category spinner, because the category
            // listener refills adapter_right and selects in mSpinner2.
            adapter_right.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter_right.addAll(values_right);
            mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mSpinner2.setAdapter(adapter_right);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter.addAll(names);
            // The listener also fires after layout for the initially shown category, so mSpinner2
            // is rebuilt and bound is selected without any user action.
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The category shown at the position refills the right spinner: Property
                    // names, or the names of that other category (Event).
                    String category = names.get(position);
                    // Example: with names [Property, Event] and position 1, this branch is skipped
                    // and the next one fills values_right with the Event names.
                    if (category.equals("Property")) {
                        values_right.clear();
                        adapter_right.clear();
                        if (mDescription != null && mDescription.interactions != null &&
                                mDescription.interactions.size() > 0) {

                            for (Interaction interaction : mDescription.interactions) {
                                if (interaction.type != null && interaction.type.size() > 0 && interaction.type.get(0).equals("Property") && !values_right.contains(interaction.name)) {
                                    values_right.add(interaction.name);
                                }
                            }
                            adapter_right.addAll(values_right);
                            adapter_right.notifyDataSetChanged();
                        }
                    }

                    if (!category.equals("Property")) {
                        values_right.clear();
                        adapter_right.clear();
                        // mDescription is used without a check here; the listener can only fire
                        // with an item, and names gets items only when interactions exist.
                        for (Interaction interaction : mDescription.interactions) {
                            if (interaction.type != null && interaction.type.size() > 0 && interaction.type.get(0).equals(category) && !values_right.contains(interaction.name)) {
                                values_right.add(interaction.name);
                            }
                        }
                        adapter_right.addAll(values_right);
                        adapter_right.notifyDataSetChanged();
                    }
                    // indexOf gives -1 when bound is not listed, and Math.max turns that into 0.
                    // For example, bound "temp" against [humidity, light] selects humidity.
                    mSpinner2.setSelection(Math.max(0, values_right.indexOf(bound)));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            mSpinner.setAdapter(adapter);
        }

        // An io holding both "i" and "o" runs both blocks, and they share names, values_right and
        // both adapters.
        if (mType.contains("i")) {
            // The control side offers only writable properties, plus actions; read-only properties
            // cannot be targets.
            if (mDescription != null && mDescription.interactions != null &&
                    mDescription.interactions.size() > 0) {

                for (Interaction interaction : mDescription.interactions) {
                    if (interaction.type != null && interaction.type.size() > 0 && interaction.writable && interaction.type.get(0).equals("Property") && !names.contains("Property")) {
                        names.add(interaction.type.get(0));
                    }
                    if (interaction.type != null && interaction.type.size() > 0 && interaction.type.get(0).equalsIgnoreCase("Action") && !names.contains("Action")) {
                        names.add(interaction.type.get(0));
                    }
                    if (interaction.type != null && interaction.type.size() > 0 && interaction.writable && interaction.type.get(0).equals("Property")
                            && !values_right.contains(interaction.name)) {
                        values_right.add(interaction.name);
                    }

                }
            }
            adapter_right.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // names and values_right are not cleared, so with both letters they keep the output
            // entries and gain the new ones without duplicates; clearing the adapters first keeps
            // them equal to those lists.
            adapter_right.clear();
            adapter_right.addAll(values_right);
            mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mSpinner2.setAdapter(adapter_right);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter.clear();
            adapter.addAll(names);
            // With both letters this listener replaces the output one, so a category pick lists
            // only writable properties, or the interactions of the picked category.
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The category shown at the position refills the right spinner: writable
                    // Property names, or the names of that other category (Action, or Event when
                    // io also holds "o").
                    String category = names.get(position);
                    if (category.equals("Property")) {
                        values_right.clear();
                        adapter_right.clear();
                        if (mDescription != null && mDescription.interactions != null &&
                                mDescription.interactions.size() > 0) {

                            for (Interaction interaction : mDescription.interactions) {
                                if (interaction.type != null && interaction.type.size() > 0 && interaction.writable && interaction.type.get(0).equals("Property")
                                        && !values_right.contains(interaction.name)) {
                                    values_right.add(interaction.name);
                                }
                            }
                            adapter_right.clear();

                            adapter_right.addAll(values_right);
                            adapter_right.notifyDataSetChanged();
                        }
                    }

                    if (!category.equals("Property")) {
                        values_right.clear();
                        adapter_right.clear();
                        for (Interaction interaction : mDescription.interactions) {
                            if (interaction.type != null && interaction.type.size() > 0 && interaction.type.get(0).equals(category) && !values_right.contains(interaction.name)) {
                                values_right.add(interaction.name);
                            }
                        }
                        adapter_right.addAll(values_right);
                        adapter_right.notifyDataSetChanged();
                    }
                    mSpinner2.setSelection(Math.max(0, values_right.indexOf(bound)));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            mSpinner.setAdapter(adapter);
        }

        // Selects the category of the interaction named bound; if several share that name, the
        // last match wins. The category listener then selects bound in mSpinner2.
        if (mDescription != null && mDescription.interactions != null) {
            for (Interaction interaction : mDescription.interactions) {
                if (bound != null && bound.equals(interaction.name) && interaction.type != null && interaction.type.size() > 0
                        && names.contains(interaction.type.get(0))) {
                    mSpinner.setSelection(names.indexOf(interaction.type.get(0)));
                }
            }
        }

        // Delete returns RESULT_OK with only DELETE set and skips closeProfile, so no WIDGET extra
        // goes back with it.
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(DELETE, true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        final Button colorPicker = (Button) findViewById(R.id.colorPicker);
        colorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dialog of six color swatches; picking one stores the color and closes the
                // dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(WidgetSettingActivity.this);
                final View view = getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
                dialog.setView(view)
                        .setTitle(R.string.title_dialog_color)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Created before the swatch listener so the listener can dismiss this dialog
                // instance.
                final AlertDialog alertDialog = dialog.create();
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each swatch's tag holds its color string, which Color.parseColor must
                        // accept, such as "#RRGGBB"; the same string is saved on the widget and
                        // paints the button.
                        String color = (String) v.getTag();
                        mWidgetData.color = color;
                        colorPicker.setBackgroundColor(Color.parseColor(color));
                        alertDialog.dismiss();
                    }
                };
                view.findViewById(R.id.color1).setOnClickListener(listener);
                view.findViewById(R.id.color2).setOnClickListener(listener);
                view.findViewById(R.id.color3).setOnClickListener(listener);
                view.findViewById(R.id.color4).setOnClickListener(listener);
                view.findViewById(R.id.color5).setOnClickListener(listener);
                view.findViewById(R.id.color6).setOnClickListener(listener);
                alertDialog.show();
            }
        });
        // Shows the saved color on the button; with no saved color the button keeps its layout
        // background.
        if (mWidgetData.color != null) {
            colorPicker.setBackgroundColor(Color.parseColor(mWidgetData.color));
        }

        final EditText widgetTitle = (EditText) findViewById(R.id.editText);
        widgetTitle.setText(mWidgetData.title);
        // The title is stored on every edit, so closeProfile needs no extra step to pick it up.
        widgetTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mWidgetData.title = s.toString();
            }
        });

        // Every listener is already set, so returning early here only skips the component's
        // profile fragment.
        if (mWidgetData.widget.component == null) {
            return;
        }
        // The component name is looked up in WidgetView.mWidgetMap, and the class found there is
        // passed on to getProfileFragment.
        Class<?> clazz = (Class<?>) WidgetView.mWidgetMap.get(mWidgetData.widget.component);

        Fragment fragment = WidgetView.getProfileFragment(mWidgetData, clazz);
        // When no fragment comes back, the widgetProfile container stays empty.
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.widgetProfile, fragment);
            ft.commit();
        }
    }

    /**
     * Copies the chosen name from mSpinner2 into source for "o" and target for "i", so both get
     * the same name when both letters are present. No selection, or an empty one, stores "". It
     * then saves face options and finishes with the widget as the result.
     */
    private void closeProfile() {
        if (mType.contains("o")) {
            if (mSpinner2.getSelectedItem() != null && !(mSpinner2.getSelectedItem().equals(""))) {
                mWidgetData.source = (String) mSpinner2.getSelectedItem();
            } else mWidgetData.source = "";
        }
        if (mType.contains("i")) {
            if (mSpinner2.getSelectedItem() != null && !(mSpinner2.getSelectedItem().equals(""))) {
                mWidgetData.target = (String) mSpinner2.getSelectedItem();
            } else mWidgetData.target = "";
        }
        saveOptions();
        Intent data = new Intent();
        data.putExtra(WIDGET, mWidgetData);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Fills a spinner with NONE followed by item, and selects selectedTitle when it is present.
     */
    void initSpinner(Spinner spinner, ArrayList<String> item, String selectedTitle) {
        // Example: items [a, b] and selectedTitle "b" give [None, a, b] with position 2; if the
        // title is absent, position stays -1 and None remains selected; with duplicates the last
        // match wins.
        ArrayAdapter<String> adapter_1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter_1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        int position = -1;
        adapter_1.add(NONE);
        for (int i = 0; i < item.size(); i++) {
            String title = item.get(i);
            if (title.equals(selectedTitle)) {
                position = i + 1;
            }
            adapter_1.add(title);
        }
        spinner.setAdapter(adapter_1);
        if (position > 0) spinner.setSelection(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow and the back key both go through closeProfile, which returns the edits and
        // calls finish itself.
        if (item.getItemId() == android.R.id.home) {
            closeProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        closeProfile();
    }

    //语音输出控件的发音人选择，选中项存入 "fayanren"
    public void initSpinner3_voice() {
        // Acts only for the voice output component; the chosen speaker goes to the default
        // preferences, not to mWidgetData, so it is not part of the returned widget.
        if (mWidgetData != null && mWidgetData.widget != null && "MVoiceOutput".equals(mWidgetData.widget.component)) {

            // Two parallel lists: list holds the labels shown, and list_value_adapter3 holds the
            // stored value at the same index; both must gain entries in the same order.
            List<String> list = new ArrayList<String>();
            final List<String> list_value_adapter3 = new ArrayList<String>();
            list.add("童年女声");
            list_value_adapter3.add("vinn");
            list.add("童年男声");
            list_value_adapter3.add("vixx");
            list.add("中英文女普通话）");
            list_value_adapter3.add("xiaoyan");
            list.add("中英文男普通话");
            list_value_adapter3.add("xiaoyu");
            list.add("英文女");
            list_value_adapter3.add("catherine");
            list.add("英文男");
            list_value_adapter3.add("henry");
            list.add("英文女2");
            list_value_adapter3.add("vimary");
            list.add("中英文粤语女");
            list_value_adapter3.add("vixm");
            list.add("汉语女四川话");
            list_value_adapter3.add("vixr");
            list.add("汉语女东北话）");
            list_value_adapter3.add("vixyun");

            mSpinner3 = (AppCompatSpinner) WidgetSettingActivity.this.findViewById(R.id.spinner3);
            mSpinner3.setVisibility(View.VISIBLE);
            adapter3 = new ArrayAdapter<String>(
                    WidgetSettingActivity.this,
                    android.R.layout.simple_spinner_item);
            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter3.addAll(list);
            mSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Labels and speaker values are parallel lists, so the position picks the
                    // value at the same index. The selection reported when the adapter is set is
                    // the saved speaker, so writing it keeps the choice.
                    String list_value_item = list_value_adapter3.get(position);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putString("fayanren", list_value_item);
                    editor.apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mSpinner3.setAdapter(adapter3);
            // The saved speaker is preselected; xiaoyan is the voice widget's default.
            mSpinner3.setSelection(list_value_adapter3.indexOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("fayanren", "xiaoyan")));
            adapter3.notifyDataSetChanged();
        }
    }

    /**
     * 分析图像----
     * 美科-拍照上传/jalvevel/upload
     * 微软-英文文本 /ms/ocr
     * 微软-图像分析/ms/analyzeImage
     * 微软-面部检测/ms/face
     * 微软-表情识别/ms/emotion
     * 百度-中英文文本识别/baidu/ocr
     * 百度-中国车牌识别/baidu/carLicensePlate
     * 百度-车型识别/baidu/carDetect
     * 百度-菜品识别/baidu/dishDetect
     * 百度-标志识别/baidu/logoSearch
     * 百度-植物识别/baidu/plantDetect
     * 百度-动物识别/baidu/AnimalDetect
     * 百度-人脸检测/baidu/faceDetect
     * 百度-人脸特征点/baidu/faceFeaturePoints
     * 百度-人脸审查/baidu/faceAudit
     */
    public void initSpinner3_pic() {
        // Acts only for the camera component, and leaves mSpinner3 untouched for any other
        // component.
        if (mWidgetData == null || mWidgetData.widget == null || !"MCamera".equals(mWidgetData.widget.component)) {
            return;
        }

        // special is created and given a default mode when missing, so indexOf below finds an
        // entry and the saved mode is never null.
        if (mWidgetData.special == null) {
            mWidgetData.special = new Special();
        }
        if (mWidgetData.special.mode == null) {
            mWidgetData.special.mode = "/baidu/faceDetect";
        }
        List<String> list = new ArrayList<String>();
        final List<String> list_value_adapter3 = new ArrayList<String>();
        // Labels and the modes saved in special.mode are parallel lists; adding to one without the
        // other shifts every later position.
        list.add("美科-拍照上传");
        list_value_adapter3.add("/jalvevel/upload");
        list.add("微软-英文文本");
        list_value_adapter3.add("/ms/ocr");
        list.add("微软-图像分析");
        list_value_adapter3.add("/ms/analyzeImage");
        list.add("微软-面部检测");
        list_value_adapter3.add("/ms/face");
        list.add("微软-表情识别");
        list_value_adapter3.add("/ms/emotion");
        list.add("百度-中英文文本识别");
        list_value_adapter3.add("/baidu/ocr");
        list.add("百度-中国车牌识别");
        list_value_adapter3.add("/baidu/carLicensePlate");
        list.add("百度-车型识别");
        list_value_adapter3.add("/baidu/carDetect");
        list.add("百度-菜品识别");
        list_value_adapter3.add("/baidu/dishDetect");
        list.add("百度-标志识别");
        list_value_adapter3.add("/baidu/logoSearch");
        list.add("百度-植物识别");
        list_value_adapter3.add("/baidu/plantDetect");
        list.add("百度-动物识别");
        list_value_adapter3.add("/baidu/AnimalDetect");
        list.add("百度-人脸检测");
        list_value_adapter3.add("/baidu/faceDetect");
        list.add("百度-人脸特征点");
        list_value_adapter3.add("/baidu/faceFeaturePoints");
        list.add("百度-人脸审查");
        list_value_adapter3.add("/baidu/faceAudit");


        mSpinner3 = (AppCompatSpinner) WidgetSettingActivity.this.findViewById(R.id.spinner3);
        mSpinner3.setVisibility(View.VISIBLE);
        adapter3 = new ArrayAdapter<String>(
                WidgetSettingActivity.this,
                android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter3.addAll(list);
        mSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // The first callback is the initial selection, so only later user picks overwrite
                // special.mode.
                if (!isFirst) {
                    mWidgetData.special.mode = list_value_adapter3.get(position);
                    Log.d(TAG, "onItemSelected: mWidgetData.special.mode= " + mWidgetData.special.mode);
                }
                isFirst = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinner3.setAdapter(adapter3);
        // Example: a saved mode of "/ms/ocr" is at index 1, so the second label is shown.
        int position = list_value_adapter3.indexOf(mWidgetData.special.mode);
        mSpinner3.setSelection(position);
        adapter3.notifyDataSetChanged();
    }

    public void initSpinner3_face() {

        // Acts only for the face component, with its own default mode and three modes.
        if (mWidgetData == null || mWidgetData.widget == null || !"MFaceIdentify".equals(mWidgetData.widget.component)) {
            return;
        }

        // Same defaults as the camera setup, so the mode lookup below has a value.
        if (mWidgetData.special == null) {
            mWidgetData.special = new Special();
        }
        if (mWidgetData.special.mode == null) {
            mWidgetData.special.mode = "/baidu/faceIdentify";
        }
        List<String> list = new ArrayList<String>();
        final List<String> list_value_adapter3 = new ArrayList<String>();

        // Labels and mode values are paired by index, as in the camera list.
        list.add("百度-人脸识别");
        list_value_adapter3.add("/baidu/faceIdentify");
        list.add("百度-增加用户");
        list_value_adapter3.add("/baidu/faceAddUser");
        list.add("百度-删除用户");
        list_value_adapter3.add("/baidu/faceDeleteUser");

        mSpinner3 = (AppCompatSpinner) WidgetSettingActivity.this.findViewById(R.id.spinner3);
        mSpinner3.setVisibility(View.VISIBLE);
        adapter3 = new ArrayAdapter<String>(
                WidgetSettingActivity.this,
                android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter3.addAll(list);
        mSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // Only user picks after the first callback change special.mode.
                if (!isFirst) {
                    mWidgetData.special.mode = list_value_adapter3.get(position);
                    Log.d(TAG, "onItemSelected: mWidgetData.special.mode= " + mWidgetData.special.mode);
                }
                isFirst = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinner3.setAdapter(adapter3);
        // Example: the default mode "/baidu/faceIdentify" is index 0, so the first label is
        // selected.
        int position = list_value_adapter3.indexOf(mWidgetData.special.mode);
        mSpinner3.setSelection(position);
        adapter3.notifyDataSetChanged();
    }

    private void initOptions() {
        // The options field is looked up for every component, because saveOptions reads it when
        // the widget is a face widget.
        options = (EditText) findViewById(R.id.options);
        if (mWidgetData == null && mWidgetData.widget == null && !mWidgetData.widget.component.equals("MFaceIdentify")) {
            return;
        }
        // special and its options are created when missing, so setText and saveOptions always have
        // an object to use.
        if (mWidgetData.special == null) {
            mWidgetData.special = new Special();
        }
        if (mWidgetData.special.options == null) {
            mWidgetData.special.options = "";
        }
        options.setText(mWidgetData.special.options);
    }

    /**
     * Called from closeProfile; only face widgets copy the field back, so other components keep
     * special.options unchanged.
     */
    public void saveOptions() {
        if (!"MFaceIdentify".equals(mWidgetData.widget.component)) {
            return;
        }
        mWidgetData.special.options = options.getText().toString();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_setting_widget_info;
    }
}
