/*
 * Shows a pageable list of devices, either the public ones or the user's own, as chosen by the
 * fragment arguments. onResume resets the offset and loads the first page, and the scroll listener
 * asks for the next page when the list cannot scroll further down. Each page arrives in the shared
 * observer, which replaces the list on the first page and appends otherwise, advances mStartIndex
 * and sets mEof on a short page; mRefreshing blocks a second request while one is pending. The
 * adapter reads mDevices directly, and a tap opens the dashboard for the device in that row.
 */
package com.jalvevel.mdashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.model.Device;
import com.jalvevel.mdashboard.model.DeviceList;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of DeviceActivity: the public devices or the user's own, loaded page by page. Tapping
 * a device opens its dashboard over MQTT.
 */
public class DeviceFragment extends Fragment {
    private static final String IS_PUBLIC = "isPublic";
    /**
     * Backing list of the adapter; every change to it here is followed by notifyDataSetChanged.
     */
    List<Device> mDevices = new ArrayList<Device>();
    DeviceAdapter mAdapter = new DeviceAdapter();
    // Number of devices loaded so far; while it is 0 the next result replaces the list.
    private int mStartIndex = 0;
    int PAGE_SIZE = 10;
    /**
     * Set once a page comes back shorter than PAGE_SIZE. For example, 23 devices load as 10, 10
     * and 3, and the page of 3 stops further requests; with exactly 20, a third, empty page is
     * needed to set it.
     */
    private boolean mEof = false;
    /**
     * True while a request is out. It is cleared on success and on error, so a failed page can be
     * retried by scrolling again.
     */
    private boolean mRefreshing = false;

    /**
     * Kept in the arguments, so a page the pager re-creates keeps it.
     */
    public void setPublic(boolean isPublic) {
        Bundle args = new Bundle();
        args.putBoolean(IS_PUBLIC, isPublic);
        setArguments(args);
    }

    boolean isPublic() {
        // Without arguments, the page shows the user's own devices.
        return getArguments() != null && getArguments().getBoolean(IS_PUBLIC);
    }

    /**
     * Adds a newly registered device, unless a reload already brought it.
     */
    public void addDevice(Device device) {
        for (Device d : mDevices) {
            // Matching is by id only; a device already in the list is left as it is, not updated.
            if (d.id.equals(device.id)) return;
        }
        mDevices.add(device);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView v = (RecyclerView) inflater.inflate(R.layout.fragment_device, container, false);
        v.setLayoutManager(new LinearLayoutManager(getActivity()));
        v.setAdapter(mAdapter);
        v.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The next page is fetched once the end of the list is shown.
                if (!recyclerView.canScrollVertically(1) && !mEof && !mRefreshing) {
                    // onScrolled also fires after layout with dx and dy of 0, so a first page that
                    // fits on the screen can fetch the next one without a drag.
                    getDevices();
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        // Reloads from the first page each time the page comes back, so changes show.
        super.onResume();
        // An offset of 0 makes the next result clear the list, so stale entries stay visible until
        // the new first page arrives.
        mStartIndex = 0;
        mEof = false;
        getDevices();
    }

    private void getDevices() {
        mRefreshing = true;
        Observer<DeviceList> observer = new Observer<DeviceList>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(DeviceList value) {
                // The number the server actually returned, which is below PAGE_SIZE on the last
                // page.
                int count = value.objects.size();
                if (count < PAGE_SIZE) {
                    mEof = true;
                }
                if (mStartIndex == 0) {
                    mDevices.clear();
                }
                mDevices.addAll(value.objects);
                mAdapter.notifyDataSetChanged();
                // The offset grows by what actually arrived, for example 10 and then 13, and is
                // sent as the start of the next request.
                mStartIndex += count;
                mRefreshing = false;
            }

            @Override
            public void onError(Throwable e) {
                Log.e("DeviceFragment", e.toString());
                mRefreshing = false;
            }

            @Override
            public void onComplete() {
            }
        };
        // Both calls take the same offset and page size; only the source of the list differs.
        if (isPublic())
            RestApi.getPubDevices(observer, mStartIndex, PAGE_SIZE);
        else
            RestApi.getDevices(observer, mStartIndex, PAGE_SIZE);
    }

    /**
     * The new controller becomes the current one, which the dashboard picks up. Without a TOKEN
     * extra it connects with the device's own token.
     */
    void openDashboard(Device device) {
        new MQTTController(getActivity(), isPublic());
        Intent intent = new Intent(getActivity(), DashboardActivity.class);
        intent.putExtra(DashboardActivity.OBJECT_ID, device.id);
        // ISPUBLIC is sent as the string "true" or "false", not as a boolean extra.
        intent.putExtra(DashboardActivity.ISPUBLIC, String.valueOf(isPublic()));
        intent.putExtra(DashboardActivity.CONTROL_TYPE, DashboardActivity.CONTROLLER_TYPE_IOT);
        startActivity(intent);
    }

    class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.project_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            Device device = mDevices.get(position);
            holder.mName.setText(device.name);
            holder.mDesc.setText(device.desc);
            holder.mOwner.setText(device.ownerName);
            // A device without an image loads null, which Glide treats as a failed load, so the
            // error drawable is shown.
            Glide.with(DeviceFragment.this).load(device.image == null ? null : device.image.small)
                    .error(R.drawable.project_error).into(holder.mImage);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the tap opens the device now in that
                    // row even if the list changed after binding.
                    openDashboard(mDevices.get(holder.getAdapterPosition()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDevices.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mName;
            final TextView mDesc;
            final TextView mOwner;
            final ImageView mImage;

            ViewHolder(View view) {
                super(view);
                mName = (TextView) view.findViewById(R.id.name);
                mDesc = (TextView) view.findViewById(R.id.content);
                mOwner = (TextView) view.findViewById(R.id.author);
                mImage = (ImageView) view.findViewById(R.id.avatar);
            }
        }
    }
}
