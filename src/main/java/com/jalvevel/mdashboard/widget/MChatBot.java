/*
 * A voice-input control widget that turns speech into text and posts each recognized phrase to a
 * chat service. initWidget builds the views and splits the widget's mode into company and service
 * parts. fromData then calls initVoiceInput, which creates the speech recognizer and dialog that
 * the button, cancel and recognizer callbacks all rely on, so it must run before the first tap.
 * Each non-punctuation result is shown in the edit text and sent through AIApi together with the
 * logged-in user's id. toData writes the options string and mode back.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.os.Bundle;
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
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.jalvevel.mdashboard.MDockApplication;
import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.api.AIApi;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.JsonParser;
import com.jalvevel.mdashboard.util.Size;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MChatBot extends WidgetView {
    String TAG = "program";
    private RelativeLayout layout;
    private EditText editText;
    private ImageView button;
    /**
     * Company and service path parts parsed from the mode in initWidget and sent with every chat
     * request.
     */
    private String specialMode_company,specialMode_services;
    SpeechRecognizer speechRecognizer;
    /**
     * Reused for every request; put overwrites "tex" and "uid", so each request carries only the
     * latest text and id, in insertion order.
     */
    Map<String, Object> messageMap=new LinkedHashMap<>();

    /**
     * Serialized by optionsToString in toData.
     */
    private LinkedHashMap<String, String> options = new LinkedHashMap<>();

    public MChatBot(Context context, WidgetInfo data) {
        super(context, data,"MChatBot");
    }


    @Override
    public void initWidget(Context context) {
        TAG="program";
        super.initWidget(context);

        layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_voiceinputview, null);
        editText = (EditText) layout.findViewById(R.id.voice_editText);
        button = (ImageView) layout.findViewById(R.id.voice_imagebutton);



        // mode has the form "/company/service"
        String mode=mWidgetInfo.special.mode;
        // The mode needs a slash after its first character, or substring throws; with
        // "/acme/chat", lastIndexOf gives 5, so company is "acme" and service is "chat", and
        // "/a/b/c" yields "a/b" and "c".
        specialMode_company = mode.substring(1, mode.lastIndexOf("/"));
         specialMode_services= mode.substring(mode.lastIndexOf("/") + 1);
        // The base URL is set here, before onResult can send through AIApi.
        AIApi.initByBaseURL(this.mContext,"https://proxy.example");

        setWidgetType(WIDGET_TYPE_CONTROL);
        widgetSize = new Size(4, 2);
        addWidgetControl(layout);

    }


    @Override
    void showData(Object data) {
        // data must be a String, or the cast throws ClassCastException.
        editText.setText((String) data);
    }

    @Override
    public void fromData(WidgetInfo data) {
        super.fromData(data);
        if(data.special.options!=null){
            Log.d(TAG, " data.special.options!=null ");
        }
        // Each fromData call creates a new recognizer and dialog and replaces the button and
        // cancel listeners.
        initVoiceInput();
    }


    @Override
    public void toData(WidgetInfo data) {
        super.toData(data);
        // A fresh Special replaces the incoming one, so only options and mode are carried over.
        data.special = new Special();
        data.special.options = optionsToString();
        data.special.mode = mWidgetInfo.special.mode;
    }


    private String optionsToString() {
        // Returns "" if the map is empty or any key or value is empty; otherwise each entry
        // becomes key, a backslash, a pipe, value and newline, so {"a":"b"} gives a\|b and a line
        // break.
        if (options.size() > 0 && !options.containsKey("") && !options.containsValue("")) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : options.entrySet()) {
                sb.append(entry.getKey());
                sb.append("\\|");
                sb.append(entry.getValue());
                sb.append("\n");
            }
            return sb.toString();
        } else {
            return "";
        }
    }



    private InitListener initListener;
    VoiceInputDialog dialog;
    public void initVoiceInput(){
        initListener = new InitListener() {
            @Override
            public void onInit(int i) {
                if (i != ErrorCode.SUCCESS) {
                    Log.d(TAG, "对象初始化失败，错误码" + i);
                } else {
                    Log.d(TAG, "对象初始化成功，状态码" + i);
                }
            }
        };
        Log.d(TAG, "mContext : "+mContext);

        // The recognizer is set for dictation ("iat") in Mandarin Chinese; the init result only
        // goes to the log.
        speechRecognizer = SpeechRecognizer.createRecognizer(mContext, initListener);
        //设置参数
        speechRecognizer.setParameter("domain", "iat");
        speechRecognizer.setParameter("language", "zh_cn");
        speechRecognizer.setParameter("accent", "mandarin");
        dialog = new VoiceInputDialog(mContext);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button.setImageResource(R.mipmap.yuan_focus_2x);
                // The dialog is shown even when startListening returns an error code.
                int code = speechRecognizer.startListening(mRecognizerListener);
                if (code != ErrorCode.SUCCESS) {
                    Log.d(TAG, "识别失败,错误码: " + code);
                }

                dialog.showDialog();

            }
        });

        dialog.setCancelButtonClickListener(new VoiceInputDialog.VoiceInputDialogListener() {
            @Override
            public void onCancelButtonClick() {
                // Cancel restores the normal icon, stops listening and closes the dialog.
                button.setImageResource(R.mipmap.yuan_normal_2x);
                speechRecognizer.stopListening();
                dialog.dismissDialog();
            }
        });
    }


        /**
         * Its callbacks use dialog and speechRecognizer, which exist only after initVoiceInput has
         * run.
         */
        private RecognizerListener mRecognizerListener = new RecognizerListener() {
            @Override
            public void onVolumeChanged(int volume,byte[] data) {
                dialog.updateVolumeLevel(volume);
                Log.d(TAG, "onVolumeChanged()音量大小 : "+volume);
                Log.d(TAG, "返回音频数据："+data.length);

            }

            @Override
            public void onBeginOfSpeech() {
                Log.d(TAG, "onBeginOfSpeech 开始说话...");
            }

            @Override
            public void onEndOfSpeech() {
                Log.d(TAG, "onError() : 说话结束 ");
            }

            @Override
            public void onResult(RecognizerResult recognizerResult, boolean b) {
                Log.d(TAG, "onResult() : "+recognizerResult.getResultString());
                final String text = JsonParser.parseIatResult(recognizerResult.getResultString());
                // ignore results that are only punctuation
                if (text.equals("。")||text.equals("？")){
                    return;
                }
                // Each result replaces the field's text rather than appending to it.
                editText.setText(text);


                // A request goes out for every kept result, final or not, so one utterance can
                // produce several requests.
                messageMap.put("tex",text);
                MDockApplication application = (MDockApplication) mContext.getApplicationContext();
                // The application's login info and its user must be non-null here.
                String id = application.getLoginInfo().user.id;
                Log.d(TAG, "user.id: "+id);
                messageMap.put("uid", id);


                AIApi.sendMChatBotMSG(specialMode_company, specialMode_services,messageMap).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // string() reads and consumes the body; a read failure is only logged.
                            Log.d(TAG, "onResponse: "+(response.isSuccessful() ? response.body().string() : response.code()));
                        } catch (IOException e) {
                            Log.d(TAG, "onResponse e: "+e.toString());
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.d(TAG, "onFailure: ");
                    }
                });

                // b marks the final result, which triggers the same teardown as cancel and
                // onError.
                if (b==true){
                    Log.d(TAG, "onResult()最后一次 : "+recognizerResult.getResultString());
                    speechRecognizer.stopListening();
                    dialog.dismissDialog();
                    button.setImageResource(R.mipmap.yuan_normal_2x);
                }

            }

            @Override
            public void onError(SpeechError speechError) {
                speechError.getHtmlDescription(true);
                Log.d(TAG, "onError() :" + speechError.getErrorDescription());
                // Errors end the session the same way as a final result.
                speechRecognizer.stopListening();
                dialog.dismissDialog();
                button.setImageResource(R.mipmap.yuan_normal_2x);
            }

            @Override
            public void onEvent(int i, int i1, int i2, Bundle bundle) {
            }
        };



}
