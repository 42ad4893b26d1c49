/*
 * Shows the projects of one series in a RecyclerView. onCreate reads the series ID from the
 * intent, and getProjects fetches it through RestApi into the list that the adapter holds by
 * reference, then notifies the adapter. Each row shows the name, description, author, date and a
 * thumbnail. A tap writes the project's text to a file named after its ID under the app's data
 * directory, then opens ProjectDetailActivity with the doc URL and ID.
 */
package com.jalvevel.mdashboard;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.model.Project;
import com.jalvevel.mdashboard.model.ProjectSeries;
import com.jalvevel.mdashboard.util.ModuleIcons;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class ProjectActivity extends BaseActivity {

    /**
     * Key of the intent extra that holds the series ID.
     */
    public static String SERIES_NAME;
    /**
     * The adapter holds this same list, so each change must be followed by a notify call.
     */
    List<Project> mProjects;
    ProjectAdapter mAdapter;
    private String mDataDir;
    private int mStartIndex = 0;
    // Max numbers of items to return per request.
    private int PAGE_SIZE = 10;
    // Whether the entire list has been read.
    private boolean mEof = false;
    // Whether a fetch is in progress.
    private boolean mRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved project files go under <dataDir>/mDock/Projects.
        mDataDir = getApplicationInfo().dataDir + "/mDock";
        mProjects = new ArrayList<Project>();
        mAdapter = new ProjectAdapter(mProjects);
        Intent intent = getIntent();
        String seriesID = intent.getStringExtra(SERIES_NAME);
        setTitle(R.string.title_mota);
        RecyclerView mRecvProjects = (RecyclerView) findViewById(R.id.recyclerview);
        mRecvProjects.setLayoutManager(new LinearLayoutManager(this));
        mRecvProjects.setAdapter(mAdapter);
        getProjects(seriesID);
    }

    private void getProjects(String seriesID) {
        // Set before the request and cleared in both onNext and onError.
        mRefreshing = true;
        Observer<ProjectSeries> observer = new Observer<ProjectSeries>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ProjectSeries value) {
                int count = value.objects.size();
                // A short page marks the end: 7 objects when PAGE_SIZE is 10 sets mEof.
                if(count < PAGE_SIZE) {
                    mEof = true;
                }

                // The first page replaces the list and later pages append to it.
                if (mStartIndex == 0) {
                    mProjects.clear();
                }

                mProjects.addAll(value.objects);
                mAdapter.notifyDataSetChanged();
                // Advances by the number received: pages of 10 and then 7 leave the index at 17.
                mStartIndex += count;
                mRefreshing = false;
            }

            @Override
            public void onError(Throwable e) {
                mRefreshing = false;
                Toast.makeText(ProjectActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {

            }
        };
        RestApi.getProjectsBySeries(observer, seriesID);
    }

    /**
     * run() executes the task directly, so the write happens on the calling thread, the UI thread
     * when called from a row click. FileOutputStream without append replaces any earlier file for
     * the same ID.
     */
    public void saveProject(Project project) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                File dataDir = new File(mDataDir+"/Projects");
                if (!dataDir.exists()) {
                    dataDir.mkdirs();
                }

                String path = dataDir.getPath() + "/" + project.id;
                String data = project.toString();
                //把数据写入到OutputStream对象中
                try (OutputStreamWriter mOutWriter = new OutputStreamWriter(new FileOutputStream(path))) {
                    //写入字符串
                    mOutWriter.write(data);
                } catch (IOException e) {
                    // A failed write is only logged, and the caller continues as if it succeeded.
                    Log.e("Exception", "File write failed: " + e.toString());
                }
            }
        };
        task.run();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_project;
    }

    public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ViewHolder> {

        private final List<Project> mValues;

        /**
         * Keeps a reference to the list, not a copy.
         */
        public ProjectAdapter(List<Project> items) {
            mValues = items;
        }

        @Override
        public ProjectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.project_list_item, parent, false);
            return new ProjectAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.mItem = mValues.get(position);
            holder.mIdView.setText(holder.mItem.name);
            holder.mContentView.setText(holder.mItem.desc);
            holder.mAuthorName.setText(holder.mItem.authorName);
            // Keeps the first ten characters of the timestamp and throws if it is shorter than
            // that.
            holder.mDate.setText(holder.mItem.createdAt.substring(0,10));
            StringBuilder stringBuilder = new StringBuilder();
            for (String used : holder.mItem.usedModules) {
                Integer icon = ModuleIcons.icons.get(used);
                if (icon != null) {
                    // Character.toChars turns code points above U+FFFF into surrogate pairs;
                    // modules without an icon are skipped.
                    stringBuilder.append(new String(Character.toChars(icon)));
                    stringBuilder.append(" ");
                }
            }
            // Shows the project_error drawable if the small image fails to load.
            Glide.with(ProjectActivity.this).load(holder.mItem.image.small).error(R.drawable.project_error).into(holder.mImageView);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The file is written before the detail screen starts, because saveProject
                    // runs synchronously.
                    saveProject(holder.mItem);
                    Intent intent = new Intent(ProjectActivity.this, ProjectDetailActivity.class);
                    intent.putExtra(ProjectDetailActivity.URL, holder.mItem.docUrl);
                    intent.putExtra(ProjectDetailActivity.PROJECT_ID, holder.mItem.id);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mIdView;
            public final TextView mContentView;
            public final ImageView mImageView;
            public final TextView mAuthorName;
            public final TextView mDate;
            public Project mItem;
            public ViewHolder(View view) {
                super(view);
                mView = view;
                mIdView = (TextView) view.findViewById(R.id.name);
                mContentView = (TextView) view.findViewById(R.id.content);
                mImageView = (ImageView) view.findViewById(R.id.avatar);
                mAuthorName = (TextView) view.findViewById(R.id.author);
                mDate = (TextView) view.findViewById(R.id.date);

                // The icon font is loaded from assets for every new holder.
                Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/microduinoicon.ttf");
            }

            @Override
            public String toString() {
                // Adds the content text for debugging output.
                return super.toString() + " '" + mContentView.getText() + "'";
            }
        }
    }
}
