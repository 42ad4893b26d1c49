/*
 * Speaks values pushed to this data widget through a cloud SpeechSynthesizer and shows the spoken
 * text beside an animated image. initWidget inflates the layout, makes sure the special options
 * are a non-null string, and builds the synthesizer. showData turns each value into a sentence,
 * either by looking it up in "match|speech" lines or by filling a template, and startSpeech speaks
 * it. The synthesizer listener starts the image animation when speech begins and stops it on
 * completion. The voice comes from the "fayanren" shared preference, or from speechPerson when
 * that preference is unset.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

import java.util.ArrayList;
import java.util.List;

public class VoiceOutput extends WidgetView{
    String TAG = "program";

    public VoiceOutput(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "MVoiceOutput");
    }

    private AnimationDrawable animationDrawable;
    private ImageView imageView;
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != ErrorCode.SUCCESS) {
                Log.d(TAG,"对象初始化失败，错误码"+code);
            } else {
                Log.d(TAG,"对象初始化成功，状态码"+code);
            }
        }
    };
    /**
     * Only speech begin and completion are acted on, to start and stop the play animation; the
     * other callbacks are empty.
     */
    private SynthesizerListener mSynListener = new SynthesizerListener() {
        @Override
        public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {
        }

        @Override
        public void onCompleted(SpeechError arg0) {
            if (animationDrawable != null) {
                animationDrawable.stop();
            }

        }

        @Override
        public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
        }

        @Override
        public void onSpeakBegin() {
            if (animationDrawable != null) {
                animationDrawable.start();
            }
        }

        @Override
        public void onSpeakPaused() {

        }

        @Override
        public void onSpeakProgress(int arg0, int arg1, int arg2) {
        }

        @Override
        public void onSpeakResumed() {

        }
    };
    private RelativeLayout layout;
    private TextView textView;

    private SpeechSynthesizer speechSynthesizer;
    /**
     * Default voice name, used by initSpeech and as the fallback when no "fayanren" preference is
     * stored.
     */
    String speechPerson = "xiaoyan";

    /**
     * Parallel lists filled by initList: the label at index i names the voice code at the same
     * index in the value list.
     */
    List<String> list_key_adapter3 = new ArrayList<>();
    List<String> list_value_adapter3 = new ArrayList<>();

    @Override
    public void initWidget(Context context) {
        super.initWidget(context);

        layout =
                (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_voiceoutput, null);
        textView = (TextView) layout.findViewById(R.id.text_voiceout);
        imageView = (ImageView) layout.findViewById(R.id.setfayanren);
        // The play animation becomes the image's drawable, so the listener's start and stop calls
        // animate this image.
        animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.play_anim);
        imageView.setImageDrawable(animationDrawable);
        // A tap resets speechPerson to the default. That only changes the spoken voice when no
        // "fayanren" preference is saved, because startSpeech prefers the stored value.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speechPerson = "xiaoyan";
            }
        });

        setWidgetType(WIDGET_TYPE_DATA);

        widgetSize = new Size(4, 1);
        addWidgetControl(layout);

        // Makes options a non-null string, because showData calls contains and split on it without
        // checking.
        if (mWidgetInfo.special == null)
            mWidgetInfo.special = new Special();
        if (mWidgetInfo.special.options == null)
            mWidgetInfo.special.options = "";
        // The synthesizer is set up once, here; startSpeech applies the voice chosen in settings.
        initSpeech();
    }

    @Override
    void showData(Object data) {
        Log.d(TAG, "showData: "+data.toString());
        // With a "|" present, options is read as "match|speech" lines, and only the first line
        // whose match equals the value is spoken. Otherwise it is a template.
        if (mWidgetInfo.special.options.contains("|")||mWidgetInfo.special.options.contains("\\|")) {
            String[] strings = mWidgetInfo.special.options.split("\n");
            for (int i = 0; i < strings.length; i++) {
                String string = strings[i];
                // The match is the part before the "|"; a line without a speech part never matches.
                String[] condition = string.split( "\\|" );
                // With options "1|Door open\n0|Door closed", the value 0 skips the first line,
                // matches the second, and both speaks and shows "Door closed". A value with no
                // matching line speaks nothing and leaves the text as it was.
                if (condition.length > 1 && condition[0].equals( data.toString() )) {
                    startSpeech(condition[1]);

                    textView.setText(condition[1]);
                    break;
                }
            }
        } else {
            String speechText = "";
            // Template mode replaces "{$}" with the value and strips all spaces. "Temp is {$}"
            // with 25 speaks "Tempis25". Any other % in the template is spoken as it is.
            String format =
                    mWidgetInfo.special.options.replace( "%", "%%" ).replaceAll( "\\{\\$\\}", "%s" ).replaceAll( " ", "" );
            speechText = String.format( format, data.toString() );
            startSpeech(speechText);

            textView.setText(speechText);
        }
    }

    /**
     * Builds the synthesizer with speechPerson as the voice, speed 70, volume 100 and the cloud
     * engine, using the context held by WidgetView.
     */
    public void initSpeech(){

        if (speechPerson == null || speechPerson == "") {
            speechPerson = "xiaoyan";
        }
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(mContext, mInitListener);
        speechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, speechPerson);
        speechSynthesizer.setParameter(SpeechConstant.SPEED, "70");
        speechSynthesizer.setParameter(SpeechConstant.VOLUME, "100");
        speechSynthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
    }

    /**
     * Null text becomes an empty string before speaking. The voice is read from preferences on
     * every call, so a voice changed in settings applies to the next sentence without rebuilding
     * the synthesizer.
     */
    public void startSpeech(String speechText) {
        if (speechText == null || speechText.equalsIgnoreCase( "" )) {
            speechText = "";
        }

        speechSynthesizer.setParameter(SpeechConstant.VOICE_NAME,
                PreferenceManager.getDefaultSharedPreferences(mContext).getString("fayanren", speechPerson));
        speechSynthesizer.startSpeaking(speechText, mSynListener);

    }

    /**
     * Appends ten label and voice-code pairs in matching order; each call appends them again.
     */
    public void initList(){
        if (list_key_adapter3 == null) {
            list_key_adapter3 = new ArrayList<>();
        }
        if (list_value_adapter3 == null) {
            list_value_adapter3 = new ArrayList<>();
        }
        list_key_adapter3.add("童年女声");
        list_value_adapter3.add("vinn");

        list_key_adapter3.add("童年男声");
        list_value_adapter3.add("vixx");

        list_key_adapter3.add("中英文女普通话");
        list_value_adapter3.add("xiaoyan");

        list_key_adapter3.add("中英文男普通话");
        list_value_adapter3.add("xiaoyu");

        list_key_adapter3.add("英文女");
        list_value_adapter3.add("catherine");

        list_key_adapter3.add("英文男");
        list_value_adapter3.add("henry");

        list_key_adapter3.add("英文女2");
        list_value_adapter3.add("vimary");

        list_key_adapter3.add("中英文粤语女");
        list_value_adapter3.add("vixm");

        list_key_adapter3.add("汉语女四川话");
        list_value_adapter3.add("vixr");

        list_key_adapter3.add("汉语女东北话）");
        list_value_adapter3.add("vixyun");
    }

}
