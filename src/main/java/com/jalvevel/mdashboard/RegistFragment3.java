/*
 * Final step of sign-up and password recovery: it takes a nickname and password, then registers
 * the account or resets its password, as chosen by loginActivity.flag. setData supplies the phone
 * number or email, the code typed in the previous step and the shared token list before the view
 * is built. The done button checks the password length and sends a request built from that data. A
 * successful reply trims the activity's list of flow fragments down to the login fragment and
 * shows it. In the recovery case the nickname field is hidden and only the password is sent.
 */
package com.jalvevel.mdashboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvevel.mdashboard.api.LoginApi;
import com.jalvevel.mdashboard.util.MyOnclickListener;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistFragment3 extends Fragment implements LoginActivity.LoginBackPress {
    private String TAG = "zhu" ;
    public LoginActivity loginActivity;
    private TextView title ;
    private ImageView delete ;
    private ImageView yanjing ;
    private EditText mEditTextUsername;
    private EditText mEditTextPassword;
    private RelativeLayout delete_num;
    private Button btn_done;
    /**
     * True while the password is masked; the eye icon flips it together with the transformation
     * method and the icon image.
     */
    private boolean close = true ;
    private View line ;
    private String telNum_emailNum ;
    /**
     * The code entered in step two, sent as verifyCode with either request.
     */
    private String receivedMsg ;
    /**
     * Token list shared with the earlier steps; it is sent whole as verifyCodeToken, not just its
     * last entry.
     */
    private ArrayList<String> verifyCodeTokenList ;


    public RegistFragment3(){

    }

    /**
     * Must be called before the done button is pressed, since all three values are read only when
     * a request is built.
     */
    public void setData(String telNum_emailNum, String receivedMsg ,ArrayList<String> verifyCodeTokenList){
        this.telNum_emailNum = telNum_emailNum ;
        this.receivedMsg = receivedMsg ;
        this.verifyCodeTokenList = verifyCodeTokenList ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loginActivity = (LoginActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment3_regist, container, false);
        title = (TextView) v.findViewById(R.id.fragment3_title);
        mEditTextUsername = (EditText) v.findViewById(R.id.fragment3_username) ;
        delete_num = (RelativeLayout) v.findViewById(R.id.fragment3_delete_num);
        mEditTextPassword = (EditText) v.findViewById(R.id.fragment3_password);
        delete = (ImageView) v.findViewById(R.id.fragment3_delete_icon);
        yanjing = (ImageView) v.findViewById(R.id.fragment3_yanjing);
        // Shows the nickname's clear control only while the field has text; clearing it through
        // that control hides the control again via this watcher.
        mEditTextUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >0 ){
                    delete_num.setVisibility(View.VISIBLE);
                }else{
                    delete_num.setVisibility(View.GONE);
                }
            }
        });
        delete_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditTextUsername.setText("");
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditTextPassword.setText("");
            }
        });
        // Toggles between showing the password as plain text and masking it. The first tap reveals
        // it and sets close to false; the second masks it again and sets close back to true.
        yanjing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (close){
                    mEditTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    yanjing.setImageResource(R.mipmap.yanjing_open);
                    close = false ;
                }else{
                    mEditTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    yanjing.setImageResource(R.mipmap.yanjing_close);
                    close = true ;
                }
            }
        });
        // Same pattern as the nickname watcher, driving the password's clear icon.
        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >0 ){
                    delete.setVisibility(View.VISIBLE);
                }else{
                    delete.setVisibility(View.GONE);
                }
            }
        });
        // Returns true for an Enter key event, which consumes it, so Enter does nothing here.
        // Soft-keyboard actions that arrive without a KeyEvent return false and get the default
        // handling.
        mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }

        });
        btn_done = (Button) v.findViewById(R.id.fragment3_btn_done) ;
        line = v.findViewById(R.id.fragment3_seperator);
        // Hides the keyboard first, then proceeds only when strIsOk passes. Flags other than the
        // four flow values do nothing after the check.
        btn_done.setOnClickListener(new MyOnclickListener(2000) {
            @Override
            public void onMyClick(View view) {
                InputMethodManager imm1 = (InputMethodManager) loginActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm1.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (strIsOk()){
                    // 注册
                    if (loginActivity.flag.equals("regist_phone") || loginActivity.flag.equals("regist_email") ){
                        regist(telNum_emailNum,mEditTextUsername.getText().toString(),mEditTextPassword.getText().toString(),receivedMsg);
                    // 忘记密码重置密码
                    }else if(loginActivity.flag.equals("forgot_phone") || loginActivity.flag.equals("forgot_email")){
                        resetPassword();
                    }
                }
            }
        });
       initLayout();

        return v;
    }

    /**
     * Sends the new password as both password and confirmPassword, along with every token
     * collected so far and the step-two code. Only errorCode "200" returns to login; any other
     * code, a parse error or a network failure shows the generic failure toast.
     */
    private void resetPassword(){
        Map<String, Object> map = new HashMap<>() ;
        map.put("username",telNum_emailNum);
        map.put("password",mEditTextPassword.getText().toString());
        map.put("confirmPassword",mEditTextPassword.getText().toString());
        map.put("verifyCodeToken",verifyCodeTokenList);
        map.put("verifyCode",receivedMsg);
        LoginApi.resetPassword(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    String json = response.body().string() ;
                    Log.d(TAG, "fragment3 doRegist().onResponse: "+json);
                    JSONObject returnjson = new JSONObject(json);
                    String errorCode = returnjson.getString("errorCode");
                    if (errorCode.equals("200")){ // 重置 成功
                        gotoLoginFragment();
                    }else{// 重置 失败
                        TastyToast.makeText(getActivity(), getResources().getString(R.string.fail_), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    }
                }catch (Exception e){
                    TastyToast.makeText(getActivity(), getResources().getString(R.string.fail_), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    Log.d(TAG, "fragment3 onResponse e1: "+ e.toString());
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                TastyToast.makeText(getActivity(),getResources().getString(R.string.fail_), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                Log.d(TAG, "fragment3 onFailure: "+ t.toString());
            }
        });

    }


    /**
     * Registration shows the nickname field, the separator and the password field with
     * registration hints. Recovery hides the nickname field and separator, leaving only the
     * password field with a hint for the new password. Other flags leave the layout as inflated.
     */
    private void initLayout(){
        if (loginActivity.flag.equals("regist_phone") || loginActivity.flag.equals("regist_email")){
            title.setText(R.string.tell_us_who);
            mEditTextUsername.setVisibility(View.VISIBLE);
            mEditTextUsername.setHint(R.string.nicke_name);
            line.setVisibility(View.VISIBLE);
            mEditTextPassword.setVisibility(View.VISIBLE);
            mEditTextPassword.setHint(R.string.ssdk_instapaper_pwd);
        }else if(loginActivity.flag.equals("forgot_phone") || loginActivity.flag.equals("forgot_email")){
            title.setText(R.string.input_new_password);
            line.setVisibility(View.GONE);
            mEditTextUsername.setVisibility(View.GONE);
            mEditTextPassword.setHint(R.string.password_tip);
        }
    }

    /**
     * 确认  密码 合法性
     */
    private boolean strIsOk(){
        // Only the length is checked: "abc12" (5 characters) is rejected with a hint, while
        // "abc123" (6 characters) passes.
        if (mEditTextPassword.getText().toString().length() < 6){
            TastyToast.makeText(getActivity(), getResources().getString(R.string.login_password_hint), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
            return false;
        }else{
            return true ;
        }
    }


    /**
     * 完成 后  一直返回到  LoginFragment
     */
    private void gotoLoginFragment() {
        // Relies on the activity's list still starting with the LoginFragment. After the swap the
        // list holds only that fragment, dropping the flow's later entries.
        LoginActivity loginActivity = (LoginActivity) getActivity();
        LoginFragment one =  (LoginFragment)loginActivity.list.get(0);
        FragmentTransaction ft0 = getActivity().getSupportFragmentManager().beginTransaction();
        ft0.hide(RegistFragment3.this);
        ft0.replace(R.id.layoutContent,one, "three");
        loginActivity.list.clear();
        loginActivity.list.add(one);
        ft0.commit();

    }



    /**
     * username is the phone number or email address.
     */
    private void regist(String username,String nickname,String pwd, String verifyCode){
        // The nickname is not validated, so an empty one is sent as is, alongside the fixed "app"
        // value and the data from setData.
        Map<String, Object> map = new HashMap<>() ;
        map.put("app","mDock");
        map.put("username",username);
        map.put("password",pwd);
        map.put("nickname",nickname);
        map.put("verifyCodeToken",verifyCodeTokenList);
        map.put("verifyCode",verifyCode);
        LoginApi.doRegist(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    String json = response.body().string() ;
                    Log.d(TAG, "fragment3 doRegist().onResponse: "+json);
                    JSONObject returnjson = new JSONObject(json);
                    String errorCode = returnjson.getString("errorCode");
                    if (errorCode.equals("200")){ // 注册 成功
                        TastyToast.makeText(getActivity(), getResources().getString(R.string.regist_complete), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        // The Handler is created on the thread running this callback, which
                        // Retrofit delivers on the main thread on Android. It returns to login
                        // 2000 ms later, after the success toast has appeared.
                        Handler handler = new Handler() ;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to go back to once the fragment has been detached.
                                if (getActivity() != null)
                                    gotoLoginFragment();
                            }
                        }, 2000);
                    }else{// 注册 失败
                        // A non-200 code shows the registration error; the catch and onFailure
                        // show the same message.
                        TastyToast.makeText(getActivity(), getResources().getString(R.string.smart_config_register_error), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    }
                }catch (Exception e){
                    TastyToast.makeText(getActivity(), getResources().getString(R.string.smart_config_register_error), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    Log.d(TAG, "fragment3 onResponse e1: "+ e.toString());
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                TastyToast.makeText(getActivity(), getResources().getString(R.string.smart_config_register_error), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                Log.d(TAG, "fragment3 onFailure: "+ t.toString());
            }
        });
    }

    /**
     * 屏蔽返回键
     */
    @Override
    public boolean backEventProcessByself() {
        return true ;
    }

}
