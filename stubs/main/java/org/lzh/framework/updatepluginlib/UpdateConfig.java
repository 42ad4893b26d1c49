// Replacement for the update plugin: keeps the update URL and reply parser, and runs a check.
package org.lzh.framework.updatepluginlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import org.lzh.framework.updatepluginlib.model.Update;
import org.lzh.framework.updatepluginlib.model.UpdateParser;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class UpdateConfig {
    private static final UpdateConfig config = new UpdateConfig();
    private String url;
    private UpdateParser parser;

    public static UpdateConfig getConfig() {
        return config;
    }

    // The check works with the Activity it is given.
    public UpdateConfig init(Context context) {
        return this;
    }

    public UpdateConfig url(String url) {
        this.url = url;
        return this;
    }

    public UpdateConfig jsonParser(UpdateParser parser) {
        this.parser = parser;
        return this;
    }

    /**
     * Fetches and parses the configured URL off the main thread, then offers a newer release in a
     * dialog or says the app is up to date.
     */
    public void check(final Activity activity) {
        new Thread(() -> {
            Update update = null;
            int installed = 0;
            try (InputStream in = new URL(url).openStream()) {
                update = parser.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                Log.d("UpdateConfig", "check failed: " + e);
            }
            final Update u = update;
            final int current = installed;
            activity.runOnUiThread(() -> {
                if (u == null) {
                    Toast.makeText(activity, "Update check failed", Toast.LENGTH_SHORT).show();
                } else if (u.getVersionCode() > current) {
                    new AlertDialog.Builder(activity).setTitle("New version " + u.getVersionName())
                            .setMessage(u.getUpdateContent())
                            .setPositiveButton("Update", (d, w) -> activity.startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(u.getUpdateUrl()))))
                            .setNegativeButton(android.R.string.cancel, null).show();
                } else {
                    Toast.makeText(activity, "The app is up to date", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
}
