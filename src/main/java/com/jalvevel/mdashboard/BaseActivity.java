package com.jalvevel.mdashboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Base of the screens with a toolbar: sets the subclass layout, makes R.id.toolbar the action bar
 * with an Up arrow that closes the screen, then runs checkpermission().
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        checkpermission();
    }

    protected abstract int getLayoutResource();

    /**
     * Subclasses that need runtime permissions request them here.
     */
    public void checkpermission() {
    }

    /**
     * Up finishes the screen instead of calling onBackPressed, which a subclass may keep from
     * leaving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
