/*
 * Feeds a RecyclerView with AddUserItem rows, each showing a name and a delete icon and
 * highlighted when checked. Rows are inflated from adduser_item and bound by position. Taps on a
 * row and on its delete icon go back through two listener interfaces. The adapter and every holder
 * share one list reference, so callers change that list and then notify the adapter.
 */
package com.jalvevel.mdashboard.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvevel.mdashboard.R;

import java.util.List;

public class MyAdapter extends RecyclerView.Adapter {
    String TAG = "program";
    Context mContext;
    List<AddUserItem> myList;

    public MyAdapter(Context mContext, List<AddUserItem> myList) {
        this.mContext = mContext;
        this.myList = myList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout_ attributes on the XML root are not applied.
        View view = View.inflate(mContext, R.layout.adduser_item, null);
        return new MyHolder(view, myList);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        MyHolder myHolder = (MyHolder) holder;
        AddUserItem addUserItem = myList.get(position);
        // Fails with a ClassCastException unless the row root is a ChoiceItemLayout. The checked
        // state is reset from the model on each bind, so a recycled row never keeps the previous
        // item's highlight.
        ChoiceItemLayout choiceItemLayout = (ChoiceItemLayout) myHolder.itemView;
        choiceItemLayout.setChecked(addUserItem.isChecked);
        // Listeners are attached only during binding, so set them before rows bind. The delete
        // callback is invoked without its own check, so set it whenever the item listener is set.
        if (onItemClickListener != null) {
            myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured at bind time; after inserting or removing
                    // items, notify the adapter so rows rebind with current indices.
                    onItemClickListener.onItemClick(v, position);
                }
            });
            myHolder.image_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteBtnClickListener.onDeleteBtnClick(v,position);
                }
            });
        }
        myHolder.setData(position);
    }

    @Override
    public int getItemCount() {
        return myList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnDeleteBtnClickListener{
        void onDeleteBtnClick(View view,int position);
    }

    OnItemClickListener onItemClickListener;

    OnDeleteBtnClickListener onDeleteBtnClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public  void  setOnDeleteBtnClickListener(OnDeleteBtnClickListener onDeleteBtnClickListener){
        this.onDeleteBtnClickListener = onDeleteBtnClickListener;
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        TextView tv_adduser;
        ImageView image_delete;
        List<AddUserItem> list;
        /**
         * Hides ViewHolder.itemView; both refer to the same inflated view v.
         */
        View itemView;

        public MyHolder(View v, List<AddUserItem> list) {
            super(v);
            this.list = list;
            itemView = v;
            tv_adduser = (TextView) itemView.findViewById(R.id.tv_adduser);
            image_delete = (ImageView) itemView.findViewById(R.id.image_delete);
        }



        public void setData(int position) {
            // Tags the row with its position.
            itemView.setTag(position);
            String username = list.get(position).name;
            // Concatenating with an empty string shows a null name as the text "null".
            tv_adduser.setText(""+username);
        }

    }
}
