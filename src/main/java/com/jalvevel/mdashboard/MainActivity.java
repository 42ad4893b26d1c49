/*
 * Main screen with a navigation drawer. onCreate sets up the toolbar, a drawer toggle that uses a
 * home icon, the drawer header with the stored nickname and email, and tabs bound to a ViewPager,
 * then asks for the runtime permissions. Drawer items open the device, series or settings screens
 * or start a QR scan. onActivityResult passes the scanned text to openScannedDevice, which reads a
 * device ID and share token from it and opens DashboardActivity for that shared device. Back with
 * the drawer closed sends the task to the background, and Umeng analytics are told of each resume
 * and pause.
 */
package com.jalvevel.mdashboard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String LOG_TAG = "MainActivity";
    public static String DEVICE_ID = "deviceID";
    public static String DEVICE = "Device";
    public static final int GET_DEVICE = 0;
    public static final int DEVICE_REGISTER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // With the drawer indicator disabled, the toggle no longer opens the drawer itself; it
        // calls the click listener below instead.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.ic_micro_home);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isDrawerVisible is also true while the drawer is partly open, so a tap during
                // the slide closes it.
                if (drawer.isDrawerVisible(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        // The toggle listens to the drawer so the icon follows its state; syncState then matches
        // it to the current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The drawer's single header view is at index 0.
        View mHeaderLayout = navigationView.getHeaderView(0);
        ImageView mavatar = (ImageView)mHeaderLayout.findViewById(R.id.myicon);

        final TextView mLoginUsername = (TextView) mHeaderLayout.findViewById(R.id.login_username);
        final TextView loginEmail = (TextView) mHeaderLayout.findViewById(R.id.login_email);

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // These defaults are shown when no nickname or email has been stored.
        String nickname = mSharedPreferences.getString(LoginActivity.NICKNAME, "No Nickname");
        String email = mSharedPreferences.getString(LoginActivity.EMAIL, "No eMail");
        mLoginUsername.setText(nickname);
        loginEmail.setText(email);
        loginEmail.setVisibility(View.GONE);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        ViewPager mContainer = (ViewPager) findViewById(R.id.viewpager);
        // The tabs take their titles and selection from the pager's adapter.
        tabLayout.setupWithViewPager(mContainer);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // The toolbar scrolls away with the content and comes back on any downward scroll.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

        checkpermission();

    }

    public void checkpermission() {
        // Runtime requests exist only from API 23; older versions grant permissions at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean flag = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
            if (flag) {
                // Each missing permission is requested in a separate call. Both location
                // permissions use request code 1, the camera 2 and storage 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            flag = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
            if (flag) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            flag = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            if (flag) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
            }
            flag = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            if (flag) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
            }

        }
    }

        @Override
        public void onBackPressed() {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                // moveTaskToBack keeps this activity alive instead of finishing it.
                this.moveTaskToBack(true);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            return super.onOptionsItemSelected(item);
        }

        @SuppressWarnings("StatementWithEmptyBody")
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.nav_device) {
                Intent mIntent = new Intent(this, DeviceActivity.class);
                // CLEAR_TOP brings an existing instance of the target forward and removes the
                // activities above it. overridePendingTransition(0, 0) switches screens without
                // animation.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);
                overridePendingTransition(0, 0);

            } else if (id == R.id.nav_mota) {
                Intent mIntent = new Intent(this, SeriesActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);
                overridePendingTransition(0, 0);

            } else if (id == R.id.nav_scan) {
                // The scan result comes back through onActivityResult.
                IntentIntegrator mIntentIntegration = new IntentIntegrator(this)
                        .setOrientationLocked(false)
                        .setCaptureActivity(QRScanActivity.class);
                mIntentIntegration.initiateScan();
            } else if (id == R.id.nav_setup) {
                Intent mIntent = new Intent(this, SettingActivity.class);
                startActivity(mIntent);
            }
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            // Clearing checkable stops the tapped item from staying highlighted in the drawer.
            item.setCheckable(false);
            return true;
        }

        /**
         * Each text change is echoed in a long toast; a submit is consumed and does nothing.
         */
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Toast.makeText(getApplicationContext(), newText, Toast.LENGTH_LONG).show();
                return true;
            }
        };

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // parseActivityResult returns null for request codes that IntentIntegrator did not
            // start, so those go to super. Null contents mean the scan was cancelled.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                if (scanResult.getContents() != null) {
                    openScannedDevice(this, scanResult.getContents());
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * Opens the dashboard of the shared device named by a scanned text. LoginActivity's scan
         * result comes here too.
         */
        static void openScannedDevice(Activity activity, String scanned) {
            // The offsets skip the key plus three separator characters: "deviceid" is 8
            // characters, so +11, and "token" is 5, so +8. The device ID is taken as exactly
            // 24 characters and the token runs to the end of the string. A text that lacks
            // either key, or is too short for them, names no device and is ignored.
            int idStart = scanned.lastIndexOf("deviceid") + 11;
            int tokenStart = scanned.lastIndexOf("token") + 8;
            // lastIndexOf gives -1 for a missing key, which makes idStart 10 and tokenStart 7, and
            // the first two checks catch that. Example: "deviceid" at 0 and "token" at 40 give an
            // ID at 11 to 34 and a token from 48, so the text needs at least 48 characters.
            if (idStart < 11 || tokenStart < 8 || scanned.length() < Math.max(idStart + 24, tokenStart))
                return;

            String token = scanned.substring(tokenStart);

            String deviceId = scanned.substring(idStart, idStart + 24);
            MQTTController mqttController = new MQTTController(activity, false);
            mqttController.mqttInit();
            Intent intent = new Intent(activity, DashboardActivity.class);
            intent.putExtra(DashboardActivity.TOKEN, token);
            intent.putExtra(DashboardActivity.OBJECT_ID, deviceId);
            // The public flag is passed as the string "true", not a boolean.
            intent.putExtra(DashboardActivity.ISPUBLIC, "true");
            intent.putExtra(DashboardActivity.CONTROL_TYPE, DashboardActivity.CONTROLLER_TYPE_IOT);
            activity.startActivity(intent);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Umeng analytics measure sessions from each onResume matched with onPause.
            MobclickAgent.onResume(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            MobclickAgent.onPause(this);
        }
    }
