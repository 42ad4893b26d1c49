/*
 * Full-screen barcode scanner built on the ZXing embedded library's CaptureManager and
 * DecoratedBarcodeView. onCreate wires the view, lets CaptureManager read scan options from the
 * launching intent and starts decoding; each lifecycle override forwards its event to the manager
 * so the camera follows the activity. A button toggles the torch, and the torch callbacks relabel
 * it so its text reflects the current torch state. On API 23 and later a dialog explains the
 * camera permission when it has not been granted.
 */
package com.jalvevel.mdashboard;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QRScanActivity extends BaseActivity implements DecoratedBarcodeView.TorchListener {


    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private Button switchFlashlightButton;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_qrscann;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_scan);

        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setTorchListener(this);
        switchFlashlightButton = (Button) findViewById(R.id.switch_flashlight);

        // Replaces the title set above with a fixed string on the inherited toolbar.
        toolbar.setTitle("Scan Widget");

        capture = new CaptureManager(this, barcodeScannerView);
        // The caller's scan options and any saved state are applied before decode starts the
        // scanning.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        if(Build.VERSION.SDK_INT>=23) {
            boolean isPermission = ContextCompat.checkSelfPermission(QRScanActivity.this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            // The dialog only explains; its OK handler is empty, so no permission request is made
            // here.
            if (isPermission) {
                AlertDialog.Builder builder = new AlertDialog.Builder(QRScanActivity.this);
                builder.setIcon(null);
                builder.setTitle(R.string.permision_dialog_title);
                builder.setMessage(R.string.permision_tip_camera);
                builder.setPositiveButton(R.string.permision_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance at each key; only keys it does not consume reach
        // the activity.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * The button label carries the state: while it reads the flashlight string the torch is turned
     * on, otherwise off, and onTorchOn or onTorchOff then swaps the label.
     */
    public void switchFlashlight(View view) {
        if (getString(R.string.flashlight).equals(switchFlashlightButton.getText().toString())) {
            barcodeScannerView.setTorchOn();
        } else {
            barcodeScannerView.setTorchOff();
        }
    }

    @Override
    public void onTorchOn() {
        switchFlashlightButton.setText(R.string.flashlight_off);
    }

    @Override
    public void onTorchOff() {
        switchFlashlightButton.setText(R.string.flashlight);
    }

}
