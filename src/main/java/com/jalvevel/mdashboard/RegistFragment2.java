/*
 * Second step of the sign-up and password-recovery flow: it shows where a code was sent, takes a
 * four-character code and passes it on to the next step. setData must be called before the
 * fragment is shown, so that the phone number or email and the token list shared with the other
 * steps are in place. onCreateView then builds the view, sets the labels from loginActivity.flag
 * and starts a 60-second countdown. When the countdown ends, tapping the timer text runs a GeeTest
 * check whose result feeds sendMsg. sendMsg requests a new code, adds the returned token to the
 * shared list and, on success, restarts the countdown.
 */
package com.jalvevel.mdashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvevel.mdashboard.api.LoginApi;
import com.jalvevel.mdashboard.util.GeeTest;
import com.jalvevel.mdashboard.util.MyOnclickListener;
import com.jalvevel.mdashboard.widget.MsgView;
import com.sdsmdg.tastytoast.TastyToast;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistFragment2 extends Fragment implements LoginActivity.LoginBackPress {
    private String TAG = "zhu" ;
    public LoginActivity loginActivity;
    private RelativeLayout cancelBack;
    private MsgView msgView;
    private Button btn_next;
    private TextView timerTV;
    private TextView title;
    private TextView usernameTV;
    private GeeTest geeTest ;

    private String jsonStr = "";
    private String telNum_emailNum = "110" ;
    /**
     * Holds the tokens returned by each code request. setData stores the caller's list object
     * itself and passes it on to step three, which sends it whole with its final request, so
     * tokens are added to it rather than replacing it.
     */
    private ArrayList<String> verifyCodeTokenList ;
    /**
     * Subscription of the running countdown, kept so onDestroyView can stop it.
     */
    private Disposable timer;

    public RegistFragment2(){

    }

    /**
     * Can run before or after the view exists. The label is only updated when usernameTV has been
     * created; otherwise onCreateView picks up the stored value.
     */
    public void setData(String telNum_emailNum, String jsonStr ,ArrayList<String> verifyCodeTokenList){
        Log.d(TAG, "setData: ");
        this.verifyCodeTokenList = verifyCodeTokenList ;
        this.telNum_emailNum = telNum_emailNum ;
        if (null != usernameTV){ usernameTV.setText(telNum_emailNum);}
        this.jsonStr = jsonStr ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "initView(): ");
        loginActivity = (LoginActivity) getActivity();
        geeTest = new GeeTest();
        View v = inflater.inflate(R.layout.fragment2_regist, container, false);
        cancelBack = (RelativeLayout) v.findViewById(R.id.cacel_fragment2);
        title = (TextView) v.findViewById(R.id.fragment2_title);
        usernameTV = (TextView) v.findViewById(R.id.fragment2_username);
        usernameTV.setText(telNum_emailNum);
        msgView = (MsgView) v.findViewById(R.id.fragment2_msginput);
        btn_next = (Button) v.findViewById(R.id.fragment2_btn_next);
        timerTV = (TextView) v.findViewById(R.id.fragment2_timer);
        // Fires as the code is typed. Only when exactly four characters are in does it hide the
        // keyboard and move on, so shorter or longer input just waits.
        msgView.setInputCompleteListener(new MsgView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                String inputContent = msgView.getInputContent() ;
                Log.d(TAG, "fragment2 onClick: "+inputContent);
                if (inputContent.length()==4){
                    InputMethodManager imm1 = (InputMethodManager) loginActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm1.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    gotoRegist3();
                }
            }
            @Override  public void deleteContent() { }
        });

        cancelBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous step by popping this transaction off the back stack.
                getFragmentManager().popBackStack();
                Log.d(TAG, "fragment2 cancel.onClick: ");
            }
        });
        // initLayout runs after usernameTV has been filled, so its prefixed text for the phone
        // case replaces the plain value.
        initLayout();
        startTimer60s();
        return v ;
    }

    /**
     * Passes the same phone or email, the typed code and the shared token list to step three. It
     * then swaps that step into the content container and records it in the activity's list of
     * flow fragments.
     */
    private void gotoRegist3(){
        RegistFragment3 fragment3 = new RegistFragment3() ;
        fragment3.setData(telNum_emailNum, msgView.getInputContent(), verifyCodeTokenList);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.layoutContent, fragment3, "three");
        ((LoginActivity)getActivity()).list.add(fragment3);
        ft.commit();
    }


    /**
     * For a phone sign-up the number is shown with the +86 prefix, so 123456 becomes "+86 123456";
     * for email it is shown as is. Any other flag keeps the title from the layout and the plain
     * value set in onCreateView.
     */
    private void initLayout(){
        if (loginActivity.flag.equals("regist_phone")){
            title.setText(R.string.sent_to_your_phone);
            usernameTV.setText("+86 "+telNum_emailNum);
        }else if (loginActivity.flag.equals("regist_email")){
            title.setText(R.string.sent_to_your_email);
            usernameTV.setText(""+telNum_emailNum);
        }
    }

    /**
     * 倒计时   60s
     */
    private void startTimer60s(){
        // 每隔1秒  发一个数字
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(61)
                .map(new Function<Long, Long>() {  //Long 是interval 产生的数字 下限 0
                    @Override
                    public Long apply(Long aLong) throws Exception {
                        // interval emits 0, 1, 2 and so on, starting at once, and take(61) keeps 0
                        // through 60. The label therefore counts 60, 59 and on down to 0 over
                        // about a minute before onComplete runs.
                        return 60- aLong ;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    // Disables the timer text as soon as the countdown is subscribed, including
                    // each restart after a resend, so it cannot be tapped while counting.
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        //timer  disable
                        timerTV.setEnabled(false);
                    }
                })
                .subscribe(new Observer<Long>() {
                    // Stores the subscription for onDestroyView; a restart after a resend replaces
                    // it.
                    @Override
                    public void onSubscribe(Disposable d) { timer = d; }
                    @Override
                    public void onNext(Long number) {
                        // getResources() throws once the fragment is detached while a tick is
                        // still on its way. The exception is swallowed, so leaving the screen
                        // mid-countdown does not crash.
                        try {
                            timerTV.setText(number+getResources().getString(R.string.liushimiao));
                        }catch (Exception e){
                            // fragment 生存周期  问题
                        }
                    }
                    @Override
                    public void onError(Throwable e) { }
                    @Override
                    public void onComplete() {

                        // After the last tick the timer text becomes an enabled, white "resend"
                        // control. The catch covers the same detached-fragment case as onNext.
                        try {
                            //timer  enable  final
                            timerTV.setEnabled(true);
                            timerTV.setText(getResources().getString(R.string.resent));
                            timerTV.setTextColor(getResources().getColor(R.color.white));
                            // Clicks go through MyOnclickListener, built with 2000, and start the
                            // verification check before any new code is requested.
                            timerTV.setOnClickListener(new MyOnclickListener(2000) {
                                @Override
                                public void onMyClick(View v) {
                                    startGeeTest();
                                }
                            });
                        }catch (Exception e){
                            // fragment 生存周期  问题
                        }
                    }
                });
    }


    /**
     * 点击 重新获取验证码     启动  geeTest
     */
    private void startGeeTest(){
        // GeeTest runs its challenge for this activity and account and reports its result string
        // through onFinish, which hands it to sendMsg.
        geeTest.startGeeTest(loginActivity, telNum_emailNum, new GeeTest.GeeTestListener() {
            @Override
            public void onFinish(String message) {
                sendMsg(message);
            }
        });
    }


    /**
     * Styles the next button as active once at least four characters are entered, and as inactive
     * otherwise.
     */
    private void changeBtnColor(){
        if (msgView.getInputContent().length() >= 4 ){
            btn_next.setHintTextColor(getResources().getColor(R.color.colorAuxiliary));
            btn_next.setBackground(getResources().getDrawable(R.drawable.button_action));
        }else{
            btn_next.setHintTextColor(getResources().getColor(R.color.sweet_dialog_bg_color));
            btn_next.setBackground(getResources().getDrawable(R.drawable.button_action_no));
        }
    }


    /**
     *  重新发送短信验证码
     */
    private void sendMsg(String message){
        Log.d(TAG, "fragment2  sendMsg(): ");
        try{
            // The GeeTest result must be JSON with geetest_challenge, geetest_validate and
            // geetest_seccode. A missing key or bad JSON skips the request, and the exception text
            // is shown instead.
            JSONObject jsonObject = new JSONObject(message );
            String geetest_challenge = jsonObject.getString("geetest_challenge");
            String geetest_validate = jsonObject.getString("geetest_validate");
            String geetest_seccode = jsonObject.getString("geetest_seccode");
            Map<String, String> options = new HashMap<>();
            options.put("username",telNum_emailNum);
            options.put("challenge",geetest_challenge);
            options.put("validate",geetest_validate);
            options.put("seccode",geetest_seccode);
            // 忘记密码 流程   true
            boolean flag = loginActivity.flag.equals("forgot_phone") ;
            boolean flag2 = loginActivity.flag.equals("forgot_email") ;
            LoginApi.sendMsg((flag||flag2), options).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try{
                        String json = response.body().string() ;
                        Log.d(TAG, "fragment2  onResponse: "+json);
                        JSONObject returnjson = new JSONObject(json);
                        String errorCode = returnjson.getString("errorCode");
                        // "verifyCodeToken" 储存 在Memory .  fragment1 fragment2 fragment3  共享
                        String verifyCodeToken = returnjson.getJSONObject("data").getString("verifyCodeToken");
                        verifyCodeTokenList.add(verifyCodeToken);
                        // Only errorCode "200" restarts the countdown, which disables the resend
                        // control again. Other codes show a warning and leave the control enabled.
                        if (errorCode.equals("200")){
                            startTimer60s();
                        }else if (getActivity() != null){
                            TastyToast.makeText(getActivity(), getResources().getString(R.string.fail_), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        }
                    }catch (Exception e){
                        Log.d(TAG, "fragment2  onResponse e: "+ e.toString());
                        // Any other failure status or malformed reply shows a failure message,
                        // unless the user has left this screen. The resend control stays enabled.
                        if (getActivity() != null){
                            // Retrofit gives a null body for a non-2xx status, so such replies
                            // throw above and land here. Status 422 shows the "user exists"
                            // message.
                            TastyToast.makeText(getActivity(), getResources().getString(response.code() == 422 ? R.string.this_user_exist : R.string.fail_), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        }
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // No toast once the user has left this screen.
                    if (getActivity() != null)
                        TastyToast.makeText(getActivity(), t.toString(), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    Log.d(TAG, "fragment2  onFailure: "+ t.toString());
                }
            });
        }catch (Exception e){
            TastyToast.makeText(getActivity(), e.toString(), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
            Log.d(TAG, "fragment2 sendMsg: "+e.toString());
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown belongs to this view; onCreateView starts a new one.
        if (timer != null) timer.dispose();
    }

    /**
     * 屏蔽返回键
     */
    @Override
    public boolean backEventProcessByself() {
        return true ;
    }

}
