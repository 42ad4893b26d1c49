/*
 * Builds one RecyclerView in code and hosts it as the only page of the inherited ViewPager, with
 * the tabs hidden. It then asks RestApi for the series. Each list that arrives replaces the
 * contents of mSeries and refreshes SeriesAdapter. The adapter binds each row's name and small
 * image, and a tap opens ProjectActivity for that series. mSeries is shared between the network
 * callback, which writes it, and the adapter, which reads it by position. A failed request only
 * shows a toast and leaves the list as it was.
 */
package com.jalvevel.mdashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.model.Series;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen after login: the series list in the pager. A tap opens the projects of that series.
 */
public class SeriesActivity extends MainActivity {

    /**
     * The adapter's only data source. onNext refills it in place and onBindViewHolder reads it by
     * position.
     */
    List<Series> mSeries = new ArrayList<Series>();
    SeriesAdapter mAdapter = new SeriesAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per onCreate. instantiateItem returns this same instance and destroyItem
        // removes it, so it can be added again when the single page is rebuilt.
        final RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
        viewpager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pager items are the page views themselves, so checking identity is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(list);
                return list;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // One page only, so no tabs.
        findViewById(R.id.tabs).setVisibility(View.GONE);
        setTitle(R.string.title_mota);

        // The subscription handle is ignored. onNext replaces the contents instead of appending,
        // so a repeated emission does not duplicate rows.
        RestApi.getSeries(new Observer<List<Series>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<Series> value) {
                // Clearing and refilling keeps the same list object that the adapter reads.
                mSeries.clear();
                mSeries.addAll(value);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the list keeps its earlier rows, which means it stays empty on the
                // first load.
                Toast.makeText(SeriesActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.project_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Series series = mSeries.get(position);
            holder.mName.setText(series.name);
            // A series with no image object passes null instead of dereferencing it. Failed loads
            // show project_error.
            Glide.with(SeriesActivity.this).load(series.image == null ? null : series.image.small)
                    .error(R.drawable.project_error).into(holder.mImageView);
            // The listener is set again on every bind and captures the final series, so a recycled
            // row always opens the series it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SeriesActivity.this, ProjectActivity.class);
                    // ProjectActivity receives the slug under the SERIES_NAME key.
                    intent.putExtra(ProjectActivity.SERIES_NAME, series.slug);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mSeries.size();
        }

        /**
         * Looks up the two row views once per inflated row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mName;
            final ImageView mImageView;

            ViewHolder(View view) {
                super(view);
                mName = (TextView) view.findViewById(R.id.name);
                mImageView = (ImageView) view.findViewById(R.id.avatar);
            }
        }
    }
}
