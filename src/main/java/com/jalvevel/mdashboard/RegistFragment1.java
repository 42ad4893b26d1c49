/*
 * First step of the registration and password-recovery flows, where the user enters a phone number
 * or an email address. The static LoginActivity.flag selects one of four modes ("regist_phone",
 * "regist_email", "forgot_phone", "forgot_email"), and every method branches on it, so the mode
 * must be set before this view is built. On each edit the input's format is checked to restyle the
 * next button. A click then runs format check, then account lookup, then captcha, then code
 * sending, each step started from the previous step's callback. A successful send replaces this
 * screen with RegistFragment2, handing it the stripped input, the captcha result JSON and the
 * collected verify-code tokens.
 */
package com.jalvevel.mdashboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvevel.mdashboard.api.LoginApi;
import com.jalvevel.mdashboard.util.GeeTest;
import com.jalvevel.mdashboard.util.MyOnclickListener;
import com.jalvevel.mdashboard.util.ProgressDialog;
import com.jalvevel.mdashboard.util.Tools;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistFragment1 extends Fragment implements LoginActivity.LoginBackPress {
    /**
     * Set from getActivity() in onCreateView; the startGeeTest call and the keyboard-hiding click
     * handler use it.
     */
    public LoginActivity loginActivity;
    private RelativeLayout cancelBack;
    private TextView title;
    private EditText input;
    private Button btn_next;
    private TextView btn_change_mode;
    /**
     * Shared by the click handler, startGeeTest and both network callbacks; a new dialog is
     * assigned before each request, and the callback that ends that request dismisses it.
     */
    ProgressDialog mDialog;
    private TextView tv_up_button;
    private GeeTest geeTest;
    private String TAG = "zhu";
    /**
     * Each send-code response that parses as far as its data.verifyCodeToken appends one entry
     * here; nothing in this class removes entries, so repeated sends accumulate tokens.
     */
    private ArrayList<String> verifyCodeTokenList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast fails with ClassCastException if this fragment is hosted by any activity other
        // than LoginActivity.
        loginActivity = (LoginActivity) getActivity();
        geeTest = new GeeTest();
        View view = inflater.inflate(R.layout.fragment1_regist, container, false);
        tv_up_button = (TextView) view.findViewById(R.id.tv_up_button);
        cancelBack = (RelativeLayout) view.findViewById(R.id.cacel_fragment1);
        title = (TextView) view.findViewById(R.id.fragment1_title);
        input = (EditText) view.findViewById(R.id.fragment1_input);
        btn_next = (Button) view.findViewById(R.id.fragment1_btn_next);
        btn_change_mode = (TextView) view.findViewById(R.id.fragment1_change_mode);
        initLayout();
        // Styles the next button for whatever text the field already holds, before the watcher
        // below starts reacting to edits.
        check(input.getText().toString());
        cancelBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                Log.d(TAG, "fragment1 cancel.onClick: ");

            }

        });
        // Restyles the button on every keystroke, so its look tracks whether the current text
        // passes the mode's format check.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String numberText = s.toString();
                check(numberText);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btn_next.setOnClickListener(new MyOnclickListener(2000L) {
            @Override
            public void onMyClick(View v) {
                ((InputMethodManager) loginActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Shown before validation starts; each rejection branch below dismisses it itself,
                // while valid input leaves it showing until checkUserByServer's callback dismisses
                // it.
                mDialog = new ProgressDialog(getActivity());
                mDialog.setCancelable(false);
                mDialog.setMessage(getResources().getString(R.string.smart_config_wait));
                mDialog.show();
                // Spaces are removed and written back to the field, so later reads of input in
                // sendMsg and gotoRegist2 see the stripped value; for example "138 0013 8000"
                // becomes "13800138000". Writing it back also fires the TextWatcher and so
                // check().
                String numberText = input.getText().toString().replaceAll(" ", "");
                input.setText(numberText);
                // Phone modes validate with Tools.isMobileNumber and email modes with
                // Tools.isEmailNumber; only a value that passes reaches the server lookup.
                if (LoginActivity.flag.equals("regist_phone")) {
                    if (Tools.isMobileNumber(numberText)) {
                        checkUserByServer(numberText);
                    } else {
                        mDialog.dismiss();
                        TastyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.tel_num_error), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    }
                } else if (LoginActivity.flag.equals("regist_email")) {
                    if (Tools.isEmailNumber(numberText)) {
                        checkUserByServer(numberText);
                    } else {
                        mDialog.dismiss();
                        TastyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.email_num_error), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    }
                } else if (LoginActivity.flag.equals("forgot_phone")) {
                    if (Tools.isMobileNumber(numberText)) {
                        checkUserByServer(numberText);
                    } else {
                        mDialog.dismiss();
                        TastyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.tel_num_error), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    }
                } else if (LoginActivity.flag.equals("forgot_email")) {
                    if (Tools.isEmailNumber(numberText)) {
                        checkUserByServer(numberText);
                    } else {
                        mDialog.dismiss();
                        TastyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.email_num_error), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    }
                }
            }
        });
        // Switches only between the two recovery modes. In the register modes the flag is left as
        // is and the control is hidden by initLayout, but initLayout still reruns here.
        btn_change_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick 转圈: ");
                if (LoginActivity.flag.equals("forgot_phone")) {
                    LoginActivity.flag = "forgot_email";
                } else if (LoginActivity.flag.equals("forgot_email")) {
                    LoginActivity.flag = "forgot_phone";
                }
                initLayout();
            }
        });
        return view;
    }

    /**
     * 发送短信或邮箱
     */
    private void sendMsg(final String jsonStr) {
        Log.d(TAG, "fragment2  sendMsg(): ");
        try {
            // The captcha result must hold geetest_challenge, geetest_validate and
            // geetest_seccode; a missing key throws JSONException, which the outer catch turns
            // into a dismissed dialog and a toast.
            JSONObject jsonObject = new JSONObject(jsonStr);
            String geetestChallenge = jsonObject.getString("geetest_challenge");
            String geetestValidate = jsonObject.getString("geetest_validate");
            String geetestSeccode = jsonObject.getString("geetest_seccode");
            Map<String, String> options = new HashMap<>();
            // The username is read from the field at send time, which is the stripped value
            // written back by the click handler.
            options.put("username", input.getText().toString());
            options.put("challenge", geetestChallenge);
            options.put("validate", geetestValidate);
            options.put("seccode", geetestSeccode);
            boolean flag;
            // True in either recovery mode and false in either register mode; it is passed as the
            // boolean argument of LoginApi.sendMsg.
            if(LoginActivity.flag.equals("forgot_phone")||LoginActivity.flag.equals("forgot_email")){
                flag=true;
            }else {
                flag=false;
            }
            Call<ResponseBody> call = LoginApi.sendMsg(flag,options);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // Dismissed first so that every path through this callback, including the
                        // catch, leaves the dialog closed.
                        mDialog.dismiss();
                        // For a non-2xx status Retrofit gives a null body, so this line throws and
                        // the response is handled in the catch block by its HTTP code instead.
                        String json = response.body().string();
                        Log.d(TAG, "fragment2  onResponse: " + json);
                        JSONObject resp = new JSONObject(json);
                        String error_code = resp.getString("errorCode");
                        JSONObject data = resp.getJSONObject("data");
                        String verifyCodeToken = data.getString("verifyCodeToken");
                        // The token is stored before errorCode is checked, so a parsed response
                        // that is not "200" still adds its token to the list.
                        verifyCodeTokenList.add(verifyCodeToken);
                        // Any other errorCode leaves the user on this screen with a failure
                        // message, and the dialog already dismissed.
                        if (error_code.equals("200")) {
                            gotoRegist2(jsonStr);
                        } else {
                            TastyToast.makeText(getActivity(), getResources().getString(R.string.fail_), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "fragment2  onResponse e: " + e.toString());
                        // A 422 status, which lands here because of the null body, is reported as
                        // "user exists"; any other parse or status failure gets the generic
                        // failure toast.
                        if (response.code()==422){
                            TastyToast.makeText(RegistFragment1.this.getActivity(), RegistFragment1.this.getResources().getString(R.string.this_user_exist), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        } else {
                            TastyToast.makeText(getActivity(), getResources().getString(R.string.fail_), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    mDialog.dismiss();
                    // Transport failures show the throwable's text directly rather than a resource
                    // string.
                    TastyToast.makeText(RegistFragment1.this.getActivity(), t.toString(), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    Log.d(TAG, "fragment2  onFailure: " + t.toString());
                }
            });
        } catch (Exception e) {
            mDialog.dismiss();
            TastyToast.makeText(getActivity(), e.toString(), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
            Log.d(TAG, "fragment2 sendMsg: " + e.toString());
        }
    }

    /**
     * 跳转到注册fragment2
     */
    private void gotoRegist2(String jsonStr) {
        RegistFragment2 registFragment2 = new RegistFragment2();
        // Hands the next step the stripped username, the full captcha result and the token list
        // gathered so far.
        registFragment2.setData(input.getText().toString(), jsonStr, verifyCodeTokenList);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Replacing rather than adding, together with addToBackStack, means popping the back stack
        // brings this fragment back with its field contents.
        fragmentTransaction.replace(R.id.layoutContent, registFragment2, "two");
        fragmentTransaction.addToBackStack(null);
        LoginActivity loginActivity = (LoginActivity) getActivity();
        // The new fragment is also recorded in LoginActivity's list, and this happens before
        // commit.
        loginActivity.list.add(registFragment2);
        fragmentTransaction.commit();
    }


    @Override
    public boolean backEventProcessByself() {
        Log.d(TAG, "fragment1 BackPressed: ");
        return true;
    }

    /**
     * Applies the mode's title, input hint and mode-switch visibility. The hint is set for every
     * mode except regist_phone, which keeps the hint from the layout.
     */
    private void initLayout() {
        if (LoginActivity.flag.equals("regist_phone")) {
            title.setText(R.string.check_phone_number);
            btn_change_mode.setVisibility(View.GONE);
            btn_change_mode.setClickable(false);
        } else if (LoginActivity.flag.equals("regist_email")) {
            title.setText(R.string.check_email);
            input.setHint(getResources().getString(R.string.ssdk_instapaper_email));
            btn_change_mode.setVisibility(View.GONE);
            btn_change_mode.setClickable(false);
        } else if (LoginActivity.flag.equals("forgot_phone")) {
            title.setText(R.string.find_password_by_phone1);
            input.setHint(R.string.login_input_number);
            btn_change_mode.setVisibility(View.VISIBLE);
            btn_change_mode.setText(R.string.find_password_by_email);
            // The recovery modes can be switched while text is present, so the button is restyled
            // against the new mode's validator; the register modes cannot be switched from this
            // screen.
            check(input.getText().toString());
        } else if (LoginActivity.flag.equals("forgot_email")) {
            title.setText(R.string.find_password_by_email1);
            input.setHint(R.string.ssdk_instapaper_email);
            btn_change_mode.setVisibility(View.VISIBLE);
            btn_change_mode.setText(R.string.find_password_by_phone);
            check(input.getText().toString());
        }
        // Hides the "already exists" label on every call, clearing any notice left by an earlier
        // lookup.
        tv_up_button.setVisibility(View.GONE);
    }

    /**
     * 检测用户是否存在
     */
    private void checkUserByServer(String number) {
        // Only the username is sent; the dialog shown by the click handler is still visible until
        // this callback runs.
        Map<String, String> options = new HashMap<>();
        options.put("username", number);
        Call<ResponseBody> call = LoginApi.checkExists(options);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Dismissed before parsing so that no outcome, including an exception, leaves the
                // dialog up.
                mDialog.dismiss();
                try {
                    String json = response.body().string();
                    JSONObject resp = new JSONObject(json);
                    String error_code = resp.getString("errorCode");
                    // An errorCode of "200" is treated as "account not found". Register modes then
                    // go on to the captcha, and recovery modes stop with a "does not exist" toast.
                    if (error_code.equals("200")) {
                        if (LoginActivity.flag.equals("regist_phone")) {
                            startGeeTest();
                        } else if (LoginActivity.flag.equals("regist_email")) {
                            startGeeTest();
                        } else if (LoginActivity.flag.equals("forgot_phone")) {
                            TastyToast.makeText(RegistFragment1.this.getActivity(), RegistFragment1.this.getResources().getString(R.string.tel_num_no_exist), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        } else if (LoginActivity.flag.equals("forgot_email")) {
                            TastyToast.makeText(RegistFragment1.this.getActivity(), RegistFragment1.this.getResources().getString(R.string.email_num_no_exist), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        }
                    } else {
                        // Any other errorCode is treated as "account found". Register modes stop
                        // and show the label and toast, while recovery modes go on to the captcha.
                        if (LoginActivity.flag.equals("regist_phone")) {
                            tv_up_button.setVisibility(View.VISIBLE);
                            tv_up_button.setText(R.string.tel_num_exist);
                            TastyToast.makeText(RegistFragment1.this.getActivity(), RegistFragment1.this.getResources().getString(R.string.tel_num_exist), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        } else if (LoginActivity.flag.equals("regist_email")) {
                            tv_up_button.setVisibility(View.VISIBLE);
                            tv_up_button.setText(R.string.email_num_exist);
                            TastyToast.makeText(RegistFragment1.this.getActivity(), RegistFragment1.this.getResources().getString(R.string.email_num_exist), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        } else if (LoginActivity.flag.equals("forgot_phone")) {
                            startGeeTest();
                        } else if (LoginActivity.flag.equals("forgot_email")) {
                            startGeeTest();
                        }
                    }
                    Log.d(TAG, "fragment1 onResponse resp: " + json);
                } catch (Exception e) {
                    Log.d(TAG, "fragment1  onResponse e: " + e.toString());
                    // A 422 status reaches here through the null body and is read the same way as
                    // a non-"200" errorCode. In this path the label is made visible but its text
                    // is not set.
                    if (response.code() == 422) {
                        if (LoginActivity.flag.equals("regist_phone")) {
                            tv_up_button.setVisibility(View.VISIBLE);
                            TastyToast.makeText(RegistFragment1.this.getActivity(), RegistFragment1.this.getResources().getString(R.string.tel_num_exist), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        } else if (LoginActivity.flag.equals("regist_email")) {
                            tv_up_button.setVisibility(View.VISIBLE);
                            TastyToast.makeText(RegistFragment1.this.getActivity(), RegistFragment1.this.getResources().getString(R.string.email_num_exist), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        } else if (LoginActivity.flag.equals("forgot_phone")) {
                            startGeeTest();
                        } else if (LoginActivity.flag.equals("forgot_email")) {
                            startGeeTest();
                        }
                    } else {
                        // Any other status is reported as a generic failure, and no step after the
                        // lookup runs.
                        TastyToast.makeText(getActivity(), getResources().getString(R.string.fail_), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mDialog.dismiss();
                // A transport failure stops the flow with a network-error toast and no captcha.
                TastyToast.makeText(RegistFragment1.this.getActivity(), RegistFragment1.this.getResources().getString(R.string.network_error), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
            }
        });
    }

    /**
     * 开启极验
     */
    private void startGeeTest() {
        // The field's current text is passed along with the host activity, and onFinish receives
        // the captcha result that sendMsg later parses as JSON.
        geeTest.startGeeTest(loginActivity, input.getText().toString(), new GeeTest.GeeTestListener() {
            @Override
            public void onFinish(final String result) {
                // new Handler() binds to the Looper of the thread running onFinish and throws if
                // that thread has none. The 1000 ms delay runs before any request is made.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // getActivity() is null if the fragment has been detached during the
                        // delay; then the user has left and no code is sent.
                        if (getActivity() == null)
                            return;
                        // runOnUiThread makes sure the dialog and sendMsg run on the main thread
                        // whichever thread the handler posted on.
                        RegistFragment1.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The lookup dialog was already dismissed, so a fresh dialog
                                // covers the send-code request; sendMsg's callbacks or its catch
                                // dismiss it.
                                mDialog = new ProgressDialog(getActivity());
                                mDialog.setCancelable(false);
                                mDialog.setMessage(getResources().getString(R.string.smart_config_wait));
                                mDialog.show();
                                sendMsg(result);
                            }
                        });

                    }
                }, 1000);
            }
        });

    }

    /**
     * 按钮颜色改变
     */
    private void check(String s) {
        if (LoginActivity.flag.equals("regist_phone") || LoginActivity.flag.equals("forgot_phone")) {
            if (Tools.isMobileNumber(s)) {
                // Valid input gets the colorAuxiliary hint colour and the button_action
                // background.
                btn_next.setHintTextColor(getResources().getColor(R.color.colorAuxiliary));
                btn_next.setBackground(getResources().getDrawable(R.drawable.button_action));
            } else {
                // Invalid input gets the inactive style. Only the look changes here; the click
                // handler still runs its own format check.
                btn_next.setHintTextColor(getResources().getColor(R.color.sweet_dialog_bg_color));
                btn_next.setBackground(getResources().getDrawable(R.drawable.button_action_no));
            }
        } else if (LoginActivity.flag.equals("regist_email") || LoginActivity.flag.equals("forgot_email")) {
            // If the flag matches none of the four modes, neither branch runs and the button keeps
            // its current style.
            if (Tools.isEmailNumber(s)) {
                btn_next.setHintTextColor(getResources().getColor(R.color.colorAuxiliary));
                btn_next.setBackground(getResources().getDrawable(R.drawable.button_action));
            } else {
                btn_next.setHintTextColor(getResources().getColor(R.color.sweet_dialog_bg_color));
                btn_next.setBackground(getResources().getDrawable(R.drawable.button_action_no));
            }
        }
    }
}
