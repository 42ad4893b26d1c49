package com.jalvevel.mdashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts LoginFragment and the register/reset fragments in R.id.layoutContent. The preference keys
 * of the session are defined here.
 */
public class LoginActivity extends AppCompatActivity {
    public static final String TOKEN = "token";
    public static final String NICKNAME = "nickname";
    public static final String EMAIL = "email";
    public static final String USERID = "userid";
    public static final String IS3DLOGIN = "is3dlogin";
    // "regist_phone", "regist_email", "forgot_phone" or "forgot_email", set by LoginFragment.
    public static String flag = "";
    // Item 0 is the LoginFragment shown first.
    public List<Fragment> list = new ArrayList<>();

    public interface LoginBackPress {
        boolean backEventProcessByself();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The register fragments get their data through setData, which a re-creation loses, so
        // no fragment is restored and the form starts again.
        super.onCreate(null);
        setContentView(R.layout.activity_login);
        LoginFragment loginFragment = new LoginFragment();
        list.add(loginFragment);
        getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, loginFragment).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
        if (top instanceof LoginBackPress && ((LoginBackPress) top).backEventProcessByself()) {
            return;
        }
        finish();
    }

    /**
     * The scan started from LoginFragment returns here and opens the device as MainActivity does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (scanResult.getContents() != null) {
            MainActivity.openScannedDevice(this, scanResult.getContents());
        }
    }
}
