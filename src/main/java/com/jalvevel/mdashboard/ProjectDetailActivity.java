/*
 * Shows a project page in a web view and offers two Bluetooth actions for that project:
 * programming the device through Program and opening a live dashboard through BLEController.
 * onCreate reads the page URL and project ID from the launching intent, wires the progress bar and
 * scroll callbacks, and installs both button handlers. Scrolling drives setAction, which slides
 * the action layout in or out using the shared actionHidden and actionDoing flags. Programming
 * reports numeric states to a progress dialog and holds a wake lock from state 1 until state 8, a
 * negative state or cancel. loadPdf caches a downloaded PDF under the data directory on an IO
 * thread and passes it to mPdfView.
 */
package com.jalvevel.mdashboard;

import android.Manifest;
import android.animation.Animator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.util.CustomWebview;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ProjectDetailActivity extends BaseActivity {
    private View mErrorView;
    CustomWebview webview;
    ProgressBar bar;
    ImageView webview_error;
    PDFView mPdfView;
    RelativeLayout parentof_webview;
    /**
     * True while the action layout is slid out of view; setAction flips it each time it starts a
     * slide.
     */
    boolean actionHidden = false;
    /**
     * Set while a slide animation runs, so setAction ignores scroll events until the animation
     * ends or is cancelled.
     */
    boolean actionDoing  = false;
    /**
     * Slide distance in pixels; onCreate replaces the 300 default with the action_button_height
     * dimension before the scroll listener that calls setAction is installed.
     */
    int     offset     = 300;

    View     oplayout;
    /**
     * Replaced on each press of the program button; the cancel handler acts on whichever instance
     * is current when it is pressed.
     */
    Program  program;
    BLEController mController;

    /**
     * Drives the top progress bar from page-load progress: hidden at 100, otherwise made visible
     * again if it was gone and set to the value, so a later navigation brings the bar back.
     */
    WebChromeClient webChromeClient  =  new WebChromeClient(){
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress==100){
                bar.setVisibility(View.GONE);
            }else{
                if (View.GONE==bar.getVisibility()){
                    bar.setVisibility(View.VISIBLE);
                }
                bar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    };


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_project_detail;
    }

    /**
     * Full wake lock created in onCreate and acquired once programming reaches state 1; it is set
     * non-reference-counted, so one release undoes any number of acquires.
     */
    PowerManager.WakeLock mWakeLock;

    /**
     * Intent extra keys read in onCreate; callers put the page URL and the project ID under them.
     */
    static final String URL = "ProjectURL";
    static final String PROJECT_ID = "ProjectID";

    String mProjectID;
    /**
     * Base directory for app files, the application data directory plus /mDock; passed to Program
     * and used by loadPdf for its cache.
     */
    String mDataDir;

    /**
     * Request code for the dashboard launched once the BLE connection is up.
     */
    static final int PLAY_DEVICE = 50;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock=pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "keepLight");

        oplayout = findViewById(R.id.opLayout);
        webview_error = (ImageView)findViewById(R.id.webview_error_imageview);
        parentof_webview = (RelativeLayout) findViewById(R.id.parentof_webview);

        // getDimension returns pixels as a float; the cast truncates it to whole pixels for the
        // translation.
        offset = (int)getResources().getDimension(R.dimen.action_button_height);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) oplayout.getLayoutParams();
        String url = getIntent().getStringExtra(URL);
        mProjectID = getIntent().getStringExtra(PROJECT_ID);
        mDataDir = this.getApplicationInfo().dataDir + "/mDock";
        webview = (CustomWebview) findViewById(R.id.webview);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        webview.setWebChromeClient(webChromeClient);
        // Lets a secure page load insecure subresources in the WebView compatibility manner.
        if (Build.VERSION.SDK_INT > 19) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Scroll direction from the custom web view feeds setAction: true brings the action layout
        // back, false hides it.
        webview.setListener(new CustomWebview.WebviewListener(){
            @Override
            public void onScrollChanged(boolean direction) {
                setAction(direction);
            }
        });

        // Without a URL nothing is loaded; the web view is replaced by an error image on a white
        // background.
        if (url == null) {
            webview.setVisibility(View.GONE);
            webview_error.setVisibility(View.VISIBLE);
            parentof_webview.setBackgroundColor(Color.WHITE);
        } else {
            webview.loadUrl(url);
        }

        findViewById(R.id.program).setOnClickListener(new View.OnClickListener() {
            // Prepended to most status messages; nothing in this handler assigns it, so messages
            // are the resource text alone.
            String powerLow="";

            @Override
            public void onClick(View v) {
                // A new dialog and listener are built per press, so each programming run reports
                // to its own dialog.
                final ProgressDialog dialog = new ProgressDialog(ProjectDetailActivity.this);
                dialog.setProgress(0);
                Program.ProgramListener programListener = new Program.ProgramListener() {
                    int status = 0;

                    @Override
                    public void statusChanged(int s) {
                        status = s;
                        switch (s) {
                            case -1:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_error_bluetooth));
                                break;
                            case 1:
                                mWakeLock.setReferenceCounted(false);
                                mWakeLock.acquire();
                                dialog.setMessage(getResources().getString(R.string.mota_close_to_device));
                                break;
                            case 2:
                                dialog.setMessage(getResources().getString(R.string.mota_connecting));
                                break;
                            case 3:
                                dialog.setMessage(getResources().getString(R.string.mota_connected));
                                break;
                            case 5:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_downloading));
                                break;
                            case -7:
                                dialog.setMessage(powerLow+getResources().getString(R.string.downloading_error));
                                break;
                            case -2:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_error_network));
                                break;
                            case -6:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_error_program));
                                break;
                            case -5:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_error_read_core));
                                break;
                            case -4:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_error_read_core));
                                break;
                            case 6:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_programming));
                                break;
                            case 4:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_core_read));
                                break;
                            case -100:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_error_unknown));
                                break;
                            case -3:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_error_unsupported));
                                break;
                            case 7:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_updating));
                                break;
                            case 8:
                                dialog.setMessage(powerLow+getResources().getString(R.string.mota_done));
                                break;
                        }

                        // Progress runs one behind the state, so state 5 shows 4 of 8; state 8
                        // first shows 7 and the delayed task below fills the bar to 8.
                        if (status > 0 && status <= 8) {
                            dialog.setProgress(status - 1);
                        }

                        if (status == 8 && dialog != null) {
                            // On completion the bar reaches 8 after one second and the dialog
                            // closes after three, so the done message stays visible for that time.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.setProgress(8);
                                }
                            }, 1000);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 3000);
                        }

                        // Ending states release the wake lock and relabel the neutral button to
                        // close; the button keeps its cancel handler, so pressing it still runs
                        // those steps.
                        if (status == 8 || status < 0) {
                            mWakeLock.release();
                            if (dialog != null) {
                                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(getResources().getString(R.string.close));
                            }
                        }


                        Log.v("ThreadLOG", "status: " + status);
                    }
                };

                // Program gets the data directory and project ID and reports through
                // programListener; the field must be set before the dialog is shown because its
                // button calls program.cancel().
                program = new Program(ProjectDetailActivity.this, mDataDir, mProjectID, programListener);
                dialog.setMessage(getResources().getString(R.string.mota_close_to_device));
                // Not cancelable, so the dialog closes only through its neutral button or the
                // delayed dismiss after state 8.
                dialog.setCancelable(false);
                // Eight steps, matching states 1 to 8 in the listener.
                dialog.setMax(8);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel stops the run and releases the wake lock before closing
                                // the dialog.
                                program.cancel();
                                mWakeLock.release();
                                List<BluetoothDevice> bleList = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).
                                        getConnectedDevices(BluetoothGatt.GATT_SERVER);
                                for (BluetoothDevice device:bleList) {
                                    String name = device.getName();
                                    if (name != null && name.length()>7) {
                                        String name7 = name.substring(0, 7);
                                        boolean notMicrodu = !name7.equals("Microdu");
                                        if (!(notMicrodu&&name7.equals("mCookie"))) {
                                        }
                                    }
                                }
                                dialogInterface.dismiss();
                            }
                        });
                dialog.show();
                // Started after show, so the first states reported by Program update a visible
                // dialog.
                program.start();
            }
        });

        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The app's own ProgressDialog class, not the platform dialog used for
                // programming.
                final com.jalvevel.mdashboard.util.ProgressDialog dialog = new com.jalvevel.mdashboard.util.ProgressDialog(ProjectDetailActivity.this);
                dialog.setCanceledOnTouchOutside(false);

                // A new controller per press; its monitor turns connection states into dialog
                // messages and, once connected, hands off to the dashboard.
                mController = new BLEController(ProjectDetailActivity.this, new BLEController.BLEMonitor() {
                    @Override
                    public void statusChanged(int s) {
                        // Only CONNECTED leaves this screen.
                        if (s == BLEController.CONNECTING) {
                            dialog.setMessage(getResources().getString(R.string.mota_connecting));
                        }

                        if (s == BLEController.CONNECTED) {
                            dialog.dismiss();
                            Intent intent = new Intent(ProjectDetailActivity.this, DashboardActivity.class);
                            // The dashboard receives the BLE control type and the project ID so it
                            // can drive this project's device.
                            intent.putExtra(DashboardActivity.CONTROL_TYPE, DashboardActivity.CONTROLLER_TYPE_BLE);
                            intent.putExtra(DashboardActivity.OBJECT_ID, mProjectID);
                            // Single-top reuses a dashboard that is already at the top of the task
                            // instead of stacking a second one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivityForResult(intent, PLAY_DEVICE);
                        }

                        if(s == BLEController.BLUETOOTH_ERROR){
                            dialog.setMessage(getResources().getString(R.string.mota_error_bluetooth));
                        }
                    }
                });

                dialog.setMessage(getResources().getString(R.string.mota_close_to_device));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel clears the controller's session before closing the
                                // dialog.
                                mController.cleanSession();
                                dialogInterface.dismiss();
                            }
                        });
                dialog.show();
                Log.d("program", "mController.scan()...");
                // Scanning starts only after show, so every connection state arrives while the
                // dialog is up.
                mController.scan();
            }
        });

    }

    /**
     * Slides the action layout by offset pixels: true with the layout hidden moves it up into
     * view, false with it visible moves it down out of view, and the other two cases do nothing.
     * Any call while a slide runs returns at once.
     */
    private void setAction(boolean direction) {
        if (actionDoing) {
            return;
        }
        if (actionHidden & direction) { // slide the action bar back into view
            // translationYBy adds to the current offset, so the layout returns to its start only
            // because actionHidden forces each upward slide to follow a downward one.
            oplayout.animate().translationYBy(offset * (-1)).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    actionDoing = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    actionDoing = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    actionDoing = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // The flag flips when the slide starts, not when it ends; the second test then needs
            // the opposite direction, so both slides never start in one call.
            actionHidden ^= true;
        }
        if (!direction & !actionHidden){ // slide the action bar out of view
            oplayout.animate().translationYBy(offset).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    actionDoing = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    actionDoing = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    actionDoing = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            actionHidden ^= true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Emits the cached PDF for the project if it exists, otherwise downloads it with a blocking
     * call on an IO thread, writes it to the cache file and emits that; the file is shown on the
     * main thread. A non-200 response or an IO failure only closes the progress dialog.
     */
    private void loadPdf(final String url, final String projectID) {
        Observable<File> source = Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> e) throws Exception {
                // mkdirs creates ProjectDetail and any missing parent directories under the data
                // directory.
                File dir = new File(mDataDir + "/ProjectDetail");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The name is the project ID plus a fixed suffix, so each project has one cache
                // file and an existing one is reused without asking the server.
                String filename = dir.getPath() + "/" + projectID + "-YYYYMMDD.pdf";
                File pdf = new File(filename);
                StringBuffer urlString = new StringBuffer();

                if (pdf.exists()) { // Read file.
                    e.onNext(pdf);
                    e.onComplete();
                } else { // request rest api.
                    Call<ResponseBody> call = RestApi.getPdf(
                            url
                    );

                    try {
                        // execute blocks until the response arrives; subscribeOn(Schedulers.io())
                        // keeps that off the main thread.
                        Response<ResponseBody> result = call.execute();
                        if (result.code() != 200) {
                            Log.e("URL", call.request().url().toString() + "   , Response Code:" + result.code());
                            e.onError(new Throwable("Response code:" + result.code()));
                            return;
                        }
                        // The whole body is read into memory before the file is opened, so a
                        // failure while reading it creates no file.
                        byte[] buff = result.body().bytes();

                        FileOutputStream out = new FileOutputStream(pdf);
                        out.write(buff);
                        out.close();
                        e.onNext(pdf);
                        e.onComplete();
                    } catch (IOException ex) {
                        e.onError(ex);
                    }
                }
            }
        });

        final com.jalvevel.mdashboard.util.ProgressDialog dialog = new com.jalvevel.mdashboard.util.ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.mota_close_to_device));
        dialog.show();

        // observeOn moves onNext and onError to the main thread, where the dialog and PDF view are
        // touched.
        source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(File f) {
                        dialog.dismiss();
                        mPdfView.fromFile(f).load();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Becomes 1 at the first denied result and stays there, since every later call returns before
     * the increment.
     */
    int permissionsCount = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("program", "onRequestPermissionsResult grantResults.length: "+grantResults.length);
        if(permissionsCount!=0){
            return;
        }
        // An empty result array, which Android delivers for an interrupted request, counts as a
        // denial here.
        if(grantResults.length > 0  && grantResults[0] ==  PackageManager.PERMISSION_GRANTED){
            return;
        }
        permissionsCount++;
    }

    @Override
    public void checkpermission(){
        if(Build.VERSION.SDK_INT>=23){
            int coarseLocationPermission= ContextCompat.checkSelfPermission(ProjectDetailActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            boolean isPermission=coarseLocationPermission!= PackageManager.PERMISSION_GRANTED;
            if(isPermission)
                ActivityCompat.requestPermissions(ProjectDetailActivity.this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},0);
            isPermission=ContextCompat.checkSelfPermission(ProjectDetailActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED;
            if(isPermission)
                ActivityCompat.requestPermissions(ProjectDetailActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
            isPermission=ContextCompat.checkSelfPermission(ProjectDetailActivity.this, Manifest.permission.BLUETOOTH_ADMIN)!=PackageManager.PERMISSION_GRANTED;
            if(isPermission)
                ActivityCompat.requestPermissions(ProjectDetailActivity.this,new String[]{Manifest.permission.BLUETOOTH_ADMIN},2);
            isPermission=ContextCompat.checkSelfPermission(ProjectDetailActivity.this, Manifest.permission.BLUETOOTH)!=PackageManager.PERMISSION_GRANTED;
            if(isPermission)
                ActivityCompat.requestPermissions(ProjectDetailActivity.this,new String[]{Manifest.permission.BLUETOOTH},3);
            isPermission=ContextCompat.checkSelfPermission(ProjectDetailActivity.this, Manifest.permission.BLUETOOTH_PRIVILEGED)!=PackageManager.PERMISSION_GRANTED;
            if(isPermission)
                ActivityCompat.requestPermissions(ProjectDetailActivity.this,new String[]{Manifest.permission.BLUETOOTH_PRIVILEGED},4);
        }
    }

}
