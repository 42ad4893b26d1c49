/*
 * Turns speech into dashboard commands. A tap on the microphone image checks the record-audio
 * permission, starts a SpeechRecognizer session and opens a VoiceInputDialog. The recognizer
 * callbacks then write the recognized text into the edit box and call controlAction with the value
 * mapped to each option key the text contains. Options are stored as "key|value" lines: fromData
 * parses them into an ordered map and then builds the recognizer, dialog and listeners, and toData
 * writes the map back. initVoiceInput uses the button made in initWidget, so initWidget has to run
 * before fromData.
 */
package com.jalvevel.mdashboard.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.JsonParser;
import com.jalvevel.mdashboard.util.Size;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class VoiceInputView extends WidgetView {
    String TAG = "program";
    private Context mContext;

    public VoiceInputView(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "MVoiceCmd");
        this.mContext = context;
    }

    /**
     * Permission array and request code passed together to ActivityCompat.requestPermissions when
     * a tap finds recording not yet allowed.
     */
    private String[] permissions = { Manifest.permission.RECORD_AUDIO };
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    SpeechRecognizer speechRecognizer;
    private InitListener initListener;
    private EditText editText;
    VoiceInputDialog dialog;

    private RelativeLayout layout;
    private ImageView button;

    /**
     * Maps a spoken phrase to its control value, kept in stored line order; onResult walks the
     * keys in this order, so it also sets the order in which matching actions fire.
     */
    private LinkedHashMap<String, String> options;
    /**
     * Inflates the layout and keeps the edit box and microphone image that showData,
     * initVoiceInput and the recognizer callbacks all use; the widget size is set to 4 by 2.
     */
    @Override
    public void initWidget(Context context) {
        TAG="program";
        super.initWidget(context);
        this.mContext = context;

        layout =
                (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_voiceinputview, null);

        editText = (EditText) layout.findViewById(R.id.voice_editText);
        button = (ImageView) layout.findViewById(R.id.voice_imagebutton);

        setWidgetType(WIDGET_TYPE_CONTROL);

        widgetSize = new Size(4, 2);
        addWidgetControl(layout);
    }

    /**
     * A pushed value is shown in the edit box, so data must be a String here.
     */
    @Override
    void showData(Object data) {
        editText.setText((String) data);


    }

    /**
     * Each load rebuilds the options map and then creates a fresh recognizer, dialog and
     * listeners, replacing the objects from any earlier load.
     */
    @Override
    public void fromData(WidgetInfo data) {
        super.fromData(data);

        if(data.special.options!=null){
            Log.d(TAG, " data.special.options!=null ");
        }
        optionsFromString(data.special.options);
        initVoiceInput();
    }
    /**
     * Parses "open|1\nclose|0" into {open=1, close=0}. A line that does not split into exactly two
     * parts, such as "a", "a|" or "a|b|c", is skipped. A repeated key keeps its first position but
     * takes its last value. Null or empty text yields the one-entry map {""=""}, not an empty map.
     */
    private void optionsFromString(String options) {
        if (options != null && !options.equals("")) {
            this.options = new LinkedHashMap<>();
            String[] list = options.split("\n");
            for (int i = 0; i < list.length; i++) {
                String[] pair = list[i].split("\\|");
                if (pair.length == 2)
                    this.options.put(pair[0], pair[1]);
            }
        } else {
            this.options = new LinkedHashMap<>();
            this.options.put("","");
        }
    }

    /**
     * Replaces any special data on the record with a new Special that holds only the serialized
     * options.
     */
    @Override
    public void toData(WidgetInfo data) {
        super.toData(data);
        data.special = new Special();
        data.special.options = optionsToString();
    }

    private String optionsToString() {
        // Writes "" for no map yet (a widget saved before any load), an empty map or any empty key
        // or value, so the placeholder from empty input saves back as "".
        if (options == null || options.size() <= 0 || options.containsKey("") || options.containsValue(""))
            return "";
        // Writes one "key|value\n" line per entry in map order, so {open=1} becomes "open|1\n",
        // which optionsFromString reads back unchanged.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : options.entrySet()) {
            builder.append(entry.getKey());
            builder.append("|");
            builder.append(entry.getValue());
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Sets the recognizer to Mandarin Chinese dictation, creates a new dialog, and attaches the
     * tap and cancel handlers; the handlers rely on button and options having been set before.
     */
    public  void initVoiceInput() {
        initListener = new InitListener() {
            @Override
            public void onInit(int code) {
                if (code != ErrorCode.SUCCESS) {
                    Log.d(TAG,"对象初始化失败，错误码"+code);
                } else {
                    Log.d(TAG,"对象初始化成功，状态码"+code);
                }
            }
        };
        Log.d(TAG, "mContext : "+mContext);
        // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
        speechRecognizer = SpeechRecognizer.createRecognizer(mContext, initListener);
        // 以下语句用于设置语音听写等
        speechRecognizer.setParameter(SpeechConstant.DOMAIN, "iat");
        // 设置语言
        speechRecognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        // 设置口音
        speechRecognizer.setParameter(SpeechConstant.ACCENT, "mandarin");

        dialog = new VoiceInputDialog(mContext);

        // 按钮功能
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the active image, which cancel, end of speech, a matching result, the last
                // result, errors and a tap that only asks for the permission set back to normal.
                button.setImageResource(R.mipmap.yuan_focus_2x);
                requestRecordAudioPermission();
            }
        });

        // 弹窗取消功能
        dialog.setCancelButtonClickListener(new VoiceInputDialog.VoiceInputDialogListener() {
            // Cancel performs the same reset as the recognizer callbacks that end a session:
            // normal image, stop listening, close the dialog.
            @Override
            public void onCancelButtonClick() {
                button.setImageResource(R.mipmap.yuan_normal_2x);
                speechRecognizer.stopListening();
                dialog.dismissDialog();
            }
        });


    }

    // 获取录音的权限
    private void requestRecordAudioPermission() {
        // Without the permission a tap only asks for it and resets the image. After it is granted,
        // the user must tap again for listening to start. The context must be an Activity for this
        // request.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext,
                    permissions, REQUEST_RECORD_AUDIO_PERMISSION);
            button.setImageResource(R.mipmap.yuan_normal_2x);
        } else {
            // A failing return code from startListening is only logged; the dialog is shown in
            // either case.
            int ret = speechRecognizer.startListening(mRecognizerListener);
            if (ret != ErrorCode.SUCCESS) {
                Log.d(TAG, "识别失败,错误码: " + ret);
            }
            dialog.showDialog();
        }
    }


    /**
     * Recognizer callbacks. Each one that ends a session stops listening, closes the dialog and
     * restores the normal image.
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {
        // 音量改变时的回调
        public void onVolumeChanged(int volume, byte[] data) {
            // The reported volume drives the level display in the dialog.
            dialog.updateVolumeLevel(volume);
            Log.d(TAG, "onVolumeChanged()音量大小 : " + volume);
            Log.d(TAG, "返回音频数据：" + data.length);
        }

        // 开始说话
        public void onBeginOfSpeech() {
            Log.d(TAG, "onBeginOfSpeech 开始说话...");
        }

        // 结束说话
        public void onEndOfSpeech() {
            Log.d(TAG, "onEndOfSpeech() : 说话结束 ");
            speechRecognizer.stopListening();
            dialog.dismissDialog();
            button.setImageResource(R.mipmap.yuan_normal_2x);
        }

        // 听写结果回调接口
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.d(TAG, "onResult() : " + results.getResultString());
            // JsonParser turns the dictation JSON into plain text. A result that is exactly "。" or
            // "？" is ignored completely, including the isLast cleanup below.
            String text = JsonParser.parseIatResult(results.getResultString());// 解析的字符串
            if (!text.equals("。") && !text.equals("？")) {
                editText.setText(text);
                Set<String> set = options.keySet();
                for (String string : set) {
                    // A key matches when the text contains it, so with {open=1} the text "please
                    // open" calls controlAction("1"). The loop does not stop at a match, so every
                    // key found fires its value, in map order.
                    if (text.equals(string) || text.contains(string)) {
                        controlAction(options.get(string));
                        button.setImageResource(R.mipmap.yuan_normal_2x);
                        speechRecognizer.stopListening();
                        dialog.dismissDialog();
                    }
                }
                if (isLast) {
                    // 最后一次结果
                    Log.d(TAG, "onResult()最后一次 : " + results.getResultString());
                    speechRecognizer.stopListening();
                    dialog.dismissDialog();
                    button.setImageResource(R.mipmap.yuan_normal_2x);
                }
            }
        }

        // 会话发生错误回调接口
        public void onError(SpeechError error) {
            error.getHtmlDescription(true);
            Log.d(TAG, "onError() :" + error.getErrorDescription());
            speechRecognizer.stopListening();
            dialog.dismissDialog();
            button.setImageResource(R.mipmap.yuan_normal_2x);
        }


        // 扩展用接口
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

}
