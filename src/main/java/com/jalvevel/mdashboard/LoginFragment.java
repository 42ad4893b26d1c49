/*
 * Runs the login screen, which offers two ways to sign in: a username and password sent through
 * LoginApi.doLogin, or a social-platform profile fetched through ShareSDK and sent through
 * LoginApi.do3RDlogin. Both routes record which route was used with saveIS3D_flag and then pass
 * the server reply to responseOk. On errorCode "200", responseOk stores the session in default
 * SharedPreferences, re-initialises the API clients and switches to SeriesActivity. The shared
 * mDialog field holds the progress dialog of the current attempt, so every callback and
 * backEventProcessByself close the same one. onCreateView must run before any social callback,
 * because it creates the handler those callbacks post to.
 */
package com.jalvevel.mdashboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.jalvevel.mdashboard.api.LoginApi;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.util.MyOnclickListener;
import com.jalvevel.mdashboard.util.ProgressDialog;
import com.jalvevel.mdashboard.util.Tools;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment implements LoginActivity.LoginBackPress {
    /**
     * Message codes posted to handler. The callback reacts only to MSG_AUTH_CANCEL and
     * MSG_AUTH_ERROR; the other two are only set on messages.
     */
    private static final int MSG_SMSSDK_CALLBACK = 1;
    private static final int MSG_AUTH_CANCEL = 2;
    private static final int MSG_AUTH_ERROR = 3;
    private static final int MSG_AUTH_COMPLETE = 4;
    private EditText mEditTextUsername;
    private EditText mEditTextPassword;
    /**
     * Clear buttons: delete empties the password field and deleteUsername empties the username
     * field.
     */
    private RelativeLayout delete, deleteUsername;
    private RelativeLayout yanjing;
    private ImageView yanjing_icon;
    private TextView tv_up_btn;
    private Handler handler;
    private Button buttonLogin;
    private String language;
    private String TAG = "zhu";
    /**
     * True while the password is masked. The eye button flips it together with the field's
     * transformation method and icon.
     */
    private boolean close = true;
    /**
     * Replaced by a new dialog on each login attempt, password or social, so later dismiss calls
     * act on the latest one.
     */
    ProgressDialog mDialog;
    /**
     * Keeps the last profile map submitted for a social login.
     */
    private HashMap hashMap_sharedSDK;
    /**
     * Shared click handler for the four social icons. It shows the progress dialog, then maps the
     * clicked view id to a ShareSDK platform and a type string sent to the server as "type".
     */
    View.OnClickListener tpl = new View.OnClickListener() {

        public void onClick(View v) {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setCancelable(false);
            mDialog.setMessage(getResources().getString(R.string.login_progress));
            mDialog.show();

            Platform plat = null;
            String fType;
            switch (v.getId()) {
                case R.id.imageviewWechat: {
                    plat = ShareSDK.getPlatform(Wechat.NAME);
                    fType = "wechat";
                }
                break;
                case R.id.imageviewTwitter: {
                    plat = ShareSDK.getPlatform(Twitter.NAME);
                    fType = "twitter";
                }
                break;
                case R.id.imageviewFacebook: {
                    plat = ShareSDK.getPlatform(Facebook.NAME);
                    fType = "facebook";
                }
                break;
                case R.id.imageviewWeibo: {
                    plat = ShareSDK.getPlatform(SinaWeibo.NAME);
                    fType = "weibo";
                }
                break;
                default:
                    return;
            }
            // ShareSDK reports the result of showUser here. Only the ACTION_USER_INFOR action
            // leads to a server call.
            plat.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    try {
                        // Only the user-info action submits the profile to the server. Any
                        // other completed action just closes the dialog.
                        if (i == Platform.ACTION_USER_INFOR) {
                            Message msg = new Message();
                            msg.what = MSG_AUTH_COMPLETE;
                            msg.obj = new Object[]{platform.getName(), hashMap};

                            // For WeChat the body becomes
                            // {"app":"mDock","type":"wechat","profile":{...}}, where profile is
                            // the platform's exported auth data.
                            Map params = new HashMap<>();
                            params.put("app", "mDock");
                            params.put("type", fType);
                            // exportData gives the platform's stored auth record as a JSON string.
                            // Gson turns it into a HashMap so it is sent as a nested object and
                            // not as a string.
                            String s = platform.getDb().exportData();
                            Gson gson = new Gson();
                            HashMap hashMapFromGson = gson.fromJson(s, HashMap.class);  //真正提交的hashMap
                            if (fType == "wechat") {
                                // For WeChat the submitted userID is replaced with the value under
                                // "unionid".
                                hashMapFromGson.remove("userID");
                                hashMapFromGson.put("userID", hashMapFromGson.get("unionid"));
                            }
                            hashMap_sharedSDK = hashMapFromGson;
                            params.put("profile", hashMap_sharedSDK);

                            LoginApi.do3RDlogin(params).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    // The flag is written before responseOk, so it is saved even
                                    // if the reply fails to parse.
                                    saveIS3D_flag(true);
                                    responseOk(response);

                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    mDialog.dismiss();
                                    TastyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_error), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                                }
                            });
                            // Runs right after the request is queued, so the dialog text changes
                            // while the request is in flight.
                            mDialog.setMessage(getResources().getString(R.string.login_verify));
                        } else {
                            mDialog.dismiss();
                        }

                    } catch (Exception e) {
                        mDialog.dismiss();
                        e.printStackTrace();
                        Log.d("zhuhaiwen", e.toString());
                    }
                }

                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    // The dialog is always closed. The toast is posted through the handler only
                    // for the user-info action.
                    mDialog.dismiss();
                    if (i == Platform.ACTION_USER_INFOR) {
                        handler.sendEmptyMessage(MSG_AUTH_ERROR);
                    }
                    throwable.printStackTrace();
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    mDialog.dismiss();
                    if (i == Platform.ACTION_USER_INFOR) {
                        handler.sendEmptyMessage(MSG_AUTH_CANCEL);
                    }
                }
            });
            plat.SSOSetting(true);   //免客户端认证
            // Asks the platform for the current user's profile. The result, cancel or error
            // arrives in the listener set above with action ACTION_USER_INFOR.
            plat.showUser(null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        language = getActivity().getResources().getConfiguration().locale.getLanguage();
        View vView = inflater.inflate(R.layout.fragment_login, container, false);
        mEditTextUsername = vView.findViewById(R.id.login_username);
        deleteUsername = vView.findViewById(R.id.loginfragment_delete_username);
        mEditTextPassword = vView.findViewById(R.id.login_password);
        delete = vView.findViewById(R.id.delete_login_parent);
        // Hidden until the password field gets text.
        delete.setVisibility(View.INVISIBLE);
        yanjing = vView.findViewById(R.id.yanjing);
        yanjing_icon = vView.findViewById(R.id.yanjing_icon);
        tv_up_btn = vView.findViewById(R.id.loginfragment_tv_up_btn);
        buttonLogin = vView.findViewById(R.id.buttonLogin);
        mEditTextUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any typed username hides the error text and shows the clear button. Emptying the
                // field removes the clear button from the layout.
                if (s.length() > 0) {
                    tv_up_btn.setVisibility(View.INVISIBLE);
                    deleteUsername.setVisibility(View.VISIBLE);
                } else {
                    deleteUsername.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //用户名删除键的初始化
        deleteUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditTextUsername.setText("");
            }
        });
        //密码删除键的初始化
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditTextPassword.setText("");
            }
        });
        //眼睛
        yanjing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the password uses HideReturnsTransformationMethod, which displays the
                // plain text. Hiding it goes back to dot masking.
                if (close) {
                    mEditTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    yanjing_icon.setImageResource(R.mipmap.yanjing_open);
                    close = false;
                } else {
                    mEditTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    yanjing_icon.setImageResource(R.mipmap.yanjing_close);
                    close = true;
                }
            }
        });
        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    tv_up_btn.setVisibility(View.INVISIBLE);
                    delete.setVisibility(View.VISIBLE);
                    String username = mEditTextUsername.getText().toString();

                    if ((Tools.isEmailNumber(username) || Tools.isMobileNumber(username)) && s.length() >= 1) {
                        buttonLogin.setHintTextColor(getResources().getColor(R.color.colorAuxiliary));
                        buttonLogin.setBackground(getResources().getDrawable(R.drawable.button_action));
                    } else {
                        buttonLogin.setHintTextColor(getResources().getColor(R.color.sweet_dialog_bg_color));
                        buttonLogin.setBackground(getResources().getDrawable(R.drawable.button_action_no));
                    }
                } else {
                    // An empty password hides the clear button but leaves the button style as it
                    // was.
                    delete.setVisibility(View.GONE);
                }
                Log.d(TAG, "onTextChanged: " + start + "  " + before + "  " + count);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An Enter key event is consumed by returning true. Other actions, and calls
                // without a key event, return false so the default editor behaviour runs.
                if (event != null) {
                    if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Created here with callback, so the social listeners can post messages only after the
        // view exists.
        handler = new Handler(callback);
        vView.findViewById(R.id.loginScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //scan
                IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity());
                intentIntegrator.setOrientationLocked(false);
                intentIntegrator.setCaptureActivity(QRScanActivity.class);
                intentIntegrator.initiateScan();
            }
        });
        //忘记密码
        vView.findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets LoginActivity.flag to choose the phone or email variant before
                // RegistFragment1 is shown.
                if (language.endsWith("zh")) {
                    ((LoginActivity) getActivity()).flag = "forgot_phone";
                } else {
                    ((LoginActivity) getActivity()).flag = "forgot_email";
                }
                RegistFragment1 registFragment1 = new RegistFragment1();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Replaces the login fragment, unlike the register button, which adds on top. Both
                // push to the back stack and record the fragment in LoginActivity.list.
                transaction.replace(R.id.layoutContent, registFragment1);
                transaction.addToBackStack(null);
                ((LoginActivity) getActivity()).list.add(registFragment1);

                transaction.commit();
            }
        });
        //登陆
        buttonLogin.setOnClickListener(new MyOnclickListener() {
            @Override
            public void onMyClick(View v) {
                //检查输入是否正确，若不正确，返回；若正确，继续
                if (!checkInput_isOk()) {
                    // Invalid input shows the error line and sends no request.
                    tv_up_btn.setVisibility(View.VISIBLE);
                    return;
                }
                mDialog = new ProgressDialog(getActivity());
                mDialog.setCancelable(false);
                mDialog.setMessage(getResources().getString(R.string.login_progress));
                mDialog.show();
                Map<String, Object> params = new HashMap<>();
                params.put("app", "mDock");
                params.put("username", mEditTextUsername.getText().toString());
                params.put("password", mEditTextPassword.getText().toString());

                LoginApi.doLogin(params).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Marks this session as a password login before the reply is handled.
                        saveIS3D_flag(false);
                        responseOk(response);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        mDialog.dismiss();
                        // A transport failure shows a fixed network-error toast. Server rejections
                        // go through responseOk instead.
                        TastyToast.makeText(getContext(), "网络异常!", TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        Log.d(TAG, "onResponse e1: " + t.toString());
                    }
                });
            }
        });
        //注册new
        vView.findViewById(R.id.textRegisterNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (language.endsWith("zh")) {
                    ((LoginActivity) getActivity()).flag = "regist_phone";
                } else {
                    ((LoginActivity) getActivity()).flag = "regist_email";
                }
                RegistFragment1 registFragment1 = new RegistFragment1();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Adds RegistFragment1 over the login view under tag "one", so the login fragment
                // stays in the container beneath it.
                transaction.add(R.id.layoutContent, registFragment1, "one");
                transaction.addToBackStack(null);
                ((LoginActivity) getActivity()).list.add(registFragment1);
                transaction.commit();
            }
        });
        vView.findViewById(R.id.imageviewWeibo).setOnClickListener(tpl);
        vView.findViewById(R.id.imageviewFacebook).setOnClickListener(tpl);
        vView.findViewById(R.id.imageviewTwitter).setOnClickListener(tpl);
        vView.findViewById(R.id.imageviewWechat).setOnClickListener(tpl);
        return vView;
    }

    /**
     * Parses a login reply of the form {"errorCode":..., "data":{...}}. Retrofit gives a null
     * body() for non-2xx replies, so those throw and reach the catch. There, 422 shows the
     * login-error text and any other code shows the network-error text.
     */
    private void responseOk(Response<ResponseBody> response) {
        try {
            String string = response.body().string();
            Log.d(TAG, "doRegist().onResponse: " + response.code());
            JSONObject jsonObject = new JSONObject(string);
            String errorCode = jsonObject.getString("errorCode");
            // data is read before errorCode is checked, so a reply without a "data" object ends in
            // the catch even when errorCode is not "200".
            JSONObject data = jsonObject.getJSONObject("data");
            if (errorCode.equals("200")) {
                //成功
                SharedPreferences.Editor sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
                sharedPreferences.putString(LoginActivity.TOKEN, data.getString("loginToken"));
                sharedPreferences.putString(LoginActivity.NICKNAME, data.getString("nickname"));
                // Removes every "//" in the avatar value, e.g. "//cdn/a.png" becomes "cdn/a.png".
                sharedPreferences.putString("avatar", data.getString("avatar").replace("//", ""));
                // Stores the email name, or else the phone name, under the EMAIL key.
                String email = parse(data);
                sharedPreferences.putString(LoginActivity.EMAIL, email);
                sharedPreferences.putString(LoginActivity.USERID, data.getString("openId"));
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the values can be read right after this line.
                sharedPreferences.apply();
                RestApi.init(getActivity().getApplicationContext());
                LoginApi.init("", getActivity());
                Intent intent = new Intent(getActivity(), SeriesActivity.class);
                startActivity(intent);
                // Finishing the login activity keeps the back button from returning to this screen
                // after a login.
                getActivity().finish();
            } else {
                //失败
                tv_up_btn.setVisibility(View.VISIBLE);
                tv_up_btn.setText(R.string.loginfragment_tv_up_button);
            }
            // Reached after both outcomes, so the dialog closes whether the login succeeded or
            // failed.
            mDialog.dismiss();
        } catch (Exception e1) {
            mDialog.dismiss();
            Log.d(TAG, "onResponse e1: " + e1.toString());
            if (response.code() == 422) {
                tv_up_btn.setVisibility(View.VISIBLE);
                tv_up_btn.setText(R.string.loginfragment_tv_up_button);
            } else {
                tv_up_btn.setVisibility(View.VISIBLE);
                tv_up_btn.setText(R.string.net_eroor);
            }
        }
    }

    /**
     * Turns auth-cancel and auth-error messages into warning toasts. It returns false, so the
     * Handler's own handleMessage still runs after it.
     */
    Handler.Callback callback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_AUTH_CANCEL: {
                    //取消授权
                    TastyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.auth_cancel), TastyToast.LENGTH_LONG, TastyToast.WARNING);
                }
                break;
                case MSG_AUTH_ERROR: {
                    //授权失败
                    TastyToast.makeText(getActivity(), getActivity().getResources().getString(R.string.auth_error), TastyToast.LENGTH_LONG, TastyToast.WARNING);
                }
                break;
            }

            return false;
        }
    };
    /**
     * A second listener that only posts messages for the user-info action. Its MSG_AUTH_COMPLETE
     * message carries the platform name and result map, but the callback has no case for that
     * code. The getToken result is not kept.
     */
    PlatformActionListener tplListener = new PlatformActionListener() {
        public void onError(Platform platform, int action, Throwable t) {
            if (action == Platform.ACTION_USER_INFOR) {
                handler.sendEmptyMessage(MSG_AUTH_ERROR);
            }
            t.printStackTrace();
        }

        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            if (action == Platform.ACTION_USER_INFOR) {
                //get the info success

                Message msg = new Message();
                msg.what = MSG_AUTH_COMPLETE;
                msg.obj = new Object[]{platform.getName(), res};
                platform.getDb().getToken();

                handler.sendMessage(msg);
            }
        }

        public void onCancel(Platform platform, int action) {
            if (action == Platform.ACTION_USER_INFOR) {
                handler.sendEmptyMessage(MSG_AUTH_CANCEL);
            }
        }
    };


    /**
     * A back press while the login dialog shows closes the dialog.
     */
    @Override
    public boolean backEventProcessByself() {
        // Returns true to report the back press as handled only when a dialog is open. Otherwise
        // the activity handles it.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            return true;
        }
        return false;
    }


    /**
     * Records whether the session came from a social platform (true) or from a password login
     * (false). commit writes to disk before returning, unlike the apply in responseOk.
     */
    private void saveIS3D_flag(boolean flag) {
        SharedPreferences.Editor sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
        sharedPreferences.putBoolean(LoginActivity.IS3DLOGIN, flag);
        sharedPreferences.commit();
    }

    /**
     * True only when the username passes Tools.isMobileNumber or Tools.isEmailNumber and the
     * password has at least one character.
     */
    private boolean checkInput_isOk() {

        String username = mEditTextUsername.getText().toString();
        String password = mEditTextPassword.getText().toString();
        if ((Tools.isMobileNumber(username) || Tools.isEmailNumber(username)) && (password.length() >= 1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up the account name in order: data.email.name, then data.phone.name, then the fixed
     * value "110". For example, {"phone":{"name":"p"}} gives "p". The outer catch takes any
     * exception, but the inner one only takes JSONException.
     */
    private String parse(JSONObject data) {
        String email;
        try {
            JSONObject object = data.getJSONObject("email");
            email = object.getString("name");
        } catch (Exception e) {
            try {
                JSONObject object = data.getJSONObject("phone");
                email = object.getString("name");
            } catch (JSONException e1) {
                email = "110";
            }
        }
        return email;
    }


}
