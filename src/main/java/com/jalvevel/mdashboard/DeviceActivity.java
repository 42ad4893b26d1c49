/*
 * Shows the public and private device lists as two pages of a ViewPager and lets the user add a
 * device. The add action in the menu opens SmartConfigDialog, and a discovered device is passed to
 * DeviceRegisterActivity. When that screen returns RESULT_OK, the device is registered through
 * RestApi and added to the private page. The pager adapter keeps a reference to the private page's
 * fragment so that this result can reach it.
 */
package com.jalvevel.mdashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.model.Device;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class DeviceActivity extends MainActivity {

    Adapter adapter = new Adapter(getSupportFragmentManager());
    /**
     * The fragment on page 1, kept current by Adapter.instantiateItem; it is null until the pager
     * has placed that page.
     */
    DeviceFragment mPrivateFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
        viewpager.setAdapter(adapter);
        setTitle(R.string.title_device);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * A device found by smart config is passed to the register screen. The result comes back under
     * request code DEVICE_REGISTER in onActivityResult().
     */
    public void smartConfig()
    {
        FragmentManager fm = getSupportFragmentManager();
        SmartConfigDialog dlg = new SmartConfigDialog();
        dlg.setListener( new SmartConfigDialog.OnFragmentInteractionListener() {
            @Override
            public void onDeviceDiscovered(Device device) {
                Intent intent = new Intent(DeviceActivity.this, DeviceRegisterActivity.class);
                intent.putExtra("DeviceID", device.id);
                intent.putExtra("DeviceName", device.name);
                intent.putExtra("DeviceDesc", device.desc);
                startActivityForResult(intent, DEVICE_REGISTER);
            }
        });
        dlg.show(fm, "fragment_smart_config");
    }

    /**
     * Hides the floating button while content scrolls toward later items and shows it again on
     * scrolling back. Vertical nested scrolls are always accepted; other axes are left to the base
     * behavior.
     */
    public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

        public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton abutton, View directTargetChild, View target, int nestedScrollAxes) {
            return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, abutton, directTargetChild, target, nestedScrollAxes);
        }

        @Override
        public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
            // Positive dyConsumed hides a visible button and negative dyConsumed shows a hidden
            // one; zero leaves it as it is.
            if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
                child.hide();
            } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
                child.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_add);
        // The action view can be absent, and then the item keeps its look from the menu file and
        // no click handler is attached here.
        ImageView view = (ImageView) item.getActionView();
        if ( view != null ) {
            view.setImageResource(R.drawable.icon_add);
            view.setScaleX(0.8f);
            view.setScaleY(0.8f);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.add_rotation));
                    smartConfig();
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a register screen that was cancelled, is ignored.
        if(resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case DEVICE_REGISTER:
                // The device is rebuilt from the extras in the returned intent, not from the
                // device that smart config found.
                Device dev = new Device();
                dev.id = data.getStringExtra("DeviceID");
                dev.name = data.getStringExtra("DeviceName");
                dev.desc = data.getStringExtra("DeviceDesc");

                Observer<Device> observer = new Observer<Device>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("DeviceActivity", e.toString());
                        // A failed registration only shows a toast, and the list is left as it
                        // was.
                        Toast.makeText(DeviceActivity.this, R.string.smart_config_register_error, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(Device device) {
                        // When the private page has not been created yet, the registered device is
                        // not added to any list here.
                        if ( mPrivateFragment != null ) {
                            mPrivateFragment.addDevice(device);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                };
                RestApi.registerDevices(observer, dev.id, dev);
                break;
        }
    }

    class Adapter extends FragmentStatePagerAdapter {
        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is the public list and page 1 the private list; a new fragment is built each
            // time the pager asks for one.
            DeviceFragment fragment = new DeviceFragment();
            fragment.setPublic(position == 0);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages restored from saved state do not pass through getItem. mPrivateFragment is
            // set whenever the pager places page 1, so it points at the latest private page.
            Object fragment = super.instantiateItem(container, position);
            if (position == 1)
                mPrivateFragment = (DeviceFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // The pager always has exactly these two pages, public and private.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0)
                return getResources().getString(R.string.device_public);
            else
                return getResources().getString(R.string.device_private);
        }
    }
}
