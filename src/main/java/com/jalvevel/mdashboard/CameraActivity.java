/*
 * Takes one photo and hands the result back to the screen that started it. onCreate starts the
 * camera at once, and onActivityResult then finishes on a cancel, asks for a name in the add-user
 * mode, or uploads straight away. upload reads the whole file, sends it Base64-encoded with the
 * group and user fields, and sets result 112 only once the reply has arrived and been read. On any
 * failure it shows a toast and finishes without setResult, so the caller receives the default
 * RESULT_CANCELED.
 */
package com.jalvevel.mdashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvevel.mdashboard.api.AIApi;
import com.jalvevel.mdashboard.util.ProgressDialog;
import com.jalvevel.mdashboard.widget.MFaceIdentifyView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Takes a photo with the system camera, uploads it to the AI proxy for the mode it was given and
 * returns result code 112 with the photo path, the proxy's reply and, for faceAddUser, the new
 * "id|name" line.
 */
public class CameraActivity extends AppCompatActivity {
    private static final int TAKE_PHOTO = 1;
    private File photo;
    /**
     * mode is the "/company/service" path that picks the proxy call; userId and userName come from
     * the extras and are replaced when a new face user is added.
     */
    private String mode, groupId, userId, userName;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getStringExtra(MFaceIdentifyView.MODETYPE);
        groupId = getIntent().getStringExtra("groupId");
        userId = getIntent().getStringExtra("userId");
        userName = getIntent().getStringExtra("userName");
        // A new name for every photo, so an image cached for an older one is not shown.
        photo = new File(getFilesDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the picture through this content URI, and the write-grant flag
        // below lets it write into the app's private files directory.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only TAKE_PHOTO is ever started here, so the request code is not checked; a cancelled or
        // failed capture closes the screen with no result.
        if (resultCode != RESULT_OK) {
            finish();
        } else if ("/baidu/faceAddUser".equals(mode)) {
            askUserName();
        } else {
            upload();
        }
    }

    // A new face user gets the name typed here and a generated id.
    private void askUserName() {
        final EditText name = new EditText(this);
        // The dialog cannot be cancelled, so it is left only through OK, which uploads, or Cancel,
        // which finishes; neither leaves the screen idle with nothing in progress.
        new AlertDialog.Builder(this)
                .setTitle(R.string.face_user_name)
                .setView(name)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The id is the current time in milliseconds, for example "1500000000000",
                        // so it holds only digits and changes from one millisecond to the next.
                        userId = String.valueOf(System.currentTimeMillis());
                        userName = name.getText().toString();
                        upload();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finish();
                    }
                })
                .show();
    }

    private void upload() {
        HashMap<String, Object> body = new HashMap<>();
        try {
            // The buffer is sized from the file length and readFully fills all of it, so the whole
            // JPEG is encoded; NO_WRAP keeps the Base64 text on one line.
            byte[] bytes = new byte[(int) photo.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(photo));
            in.readFully(bytes);
            in.close();
            body.put("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (IOException e) {
            Toast.makeText(this, R.string.fail_, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        body.put("groupId", groupId);
        body.put("uid", userId);
        body.put("userName", userName);

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.camera_uploading));
        dialog.show();
        // "/company/service", as the widgets split it.
        String company = mode.substring(1, mode.lastIndexOf("/"));
        // For the mode "/baidu/faceAddUser", company above is "baidu" (the text between the first
        // and last slash) and service here is "faceAddUser".
        String service = mode.substring(mode.lastIndexOf("/") + 1);
        AIApi.initByBaseURL(this, AIApi.BASE_URL);
        AIApi.uploadImage(company, service, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dialog.dismiss();
                try {
                    // An HTTP error is turned into an IOException so that it shares the toast path
                    // with a failed body read; either way, finish runs with no result set.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    Intent data = new Intent();
                    data.putExtra(MFaceIdentifyView.PICPATH, photo.getAbsolutePath());
                    data.putExtra(MFaceIdentifyView.JSON, response.body().string());
                    if ("/baidu/faceAddUser".equals(mode)) {
                        // Only the add-user mode returns the pair, as the generated id and the
                        // typed name joined by "|".
                        data.putExtra("onepeaple", userId + "|" + userName);
                    }
                    setResult(112, data);
                } catch (IOException e) {
                    Toast.makeText(CameraActivity.this, R.string.fail_, Toast.LENGTH_SHORT).show();
                }
                finish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure also finishes without a result, after the non-cancelable
                // progress dialog is dismissed.
                dialog.dismiss();
                Toast.makeText(CameraActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
