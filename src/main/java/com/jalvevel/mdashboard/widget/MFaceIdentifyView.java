/*
 * A face-recognition widget with two modes switched by the corner button: identify mode shows the
 * picture area, and add-user mode shows a list of enrolled users. Users live in
 * mWidgetInfo.special.options as newline-separated "id|name" lines. initRecyclerView parses these
 * into listAll and the adapter, addUserToSpecial appends one, and deleteUser calls the delete
 * service, then rewrites options and saves. The shutter button launches CameraActivity for a
 * result with the current mode, the device id as group and the selected user. selectedPosition is
 * shared by row clicks, deletion and the camera launch.
 */
package com.jalvevel.mdashboard.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvevel.mdashboard.CameraActivity;
import com.jalvevel.mdashboard.DashboardActivity;
import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.api.AIApi;
import com.jalvevel.mdashboard.model.AddUserItem;
import com.jalvevel.mdashboard.model.MyAdapter;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MFaceIdentifyView extends WidgetView {

    String TAG="program";
    public static String PICPATH="picpath";
    public static int CAMERA_TO_IMAGEGRID=1314;
    private RelativeLayout layout;
    Intent cameraIntent;
    /**
     * Intent extra key carrying the service mode to CameraActivity.
     */
    public static String MODETYPE="modetype";
    public TextView tv_progress;
    public ImageView pic;
    public ImageView btn_takephoto;
    public static String JSON="responseJson";
    /**
     * Request code passed to startActivityForResult in enterCameraActivity.
     */
    public static int StartActivityFlag=11220;
    /**
     * false means identify mode; the corner button flips it and the shutter button reads it.
     */
    boolean isAddMode=false;
    public String  onePeaple="";
    RecyclerView recyclerview;
    private MyAdapter myAdapter;
    /**
     * Index in listAll of the checked row; reset on reload and moved by clicks and deletions.
     */
    int selectedPosition=0;
    public ConstraintLayout click_layout;
    public ImageView addUserBtn,add_backgroud;
    /**
     * Rebuilt by each initRecyclerView call; each row's name is one raw options line.
     */
    List<AddUserItem> listAll;


    public MFaceIdentifyView(Context context, WidgetInfo data) {
        super(context, data,"MFaceIdentify");
    }

    @Override
    public void initWidget(Context context) {
        super.initWidget(context);
        Log.d("program", "MFaceIdentifyView.initWidget() : ");
        layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_face_identufy, null);

        pic = (ImageView) layout.findViewById(R.id.pic_identify);
        addUserBtn= (ImageView) layout.findViewById(R.id.youshangjiao);
        add_backgroud= (ImageView) layout.findViewById(R.id.add_backgroud);
        btn_takephoto = (ImageView) layout.findViewById(R.id.camera_button_identify);
        tv_progress = (TextView) layout.findViewById(R.id.tv_progress);
        click_layout = (ConstraintLayout) layout.findViewById(R.id.click_layout);
        recyclerview= (RecyclerView) layout.findViewById(R.id.recyclerview_adduser);

        try {
            initRecyclerView();

        } catch (Exception e) {
            Log.d(TAG, "fromData中的异常: "+e.toString());
        }
        // listAll is assigned first in initRecyclerView, so it is non-null here even if parsing
        // threw.
        Log.d(TAG, "onClick: "+listAll.size());
        // toggles between identify mode and add-user mode
        addUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add mode hides the picture, click area and background, shows the list and swaps
                // both icons; the other branch restores the click area, background and icons.
                if(isAddMode==false){
                    addUserBtn.setImageResource(R.mipmap.youshangjiao_camera);
                    btn_takephoto.setImageResource(R.mipmap.btn_adduser);
                    click_layout.setVisibility(View.INVISIBLE);
                    pic.setVisibility(View.INVISIBLE);
                    add_backgroud.setVisibility(View.INVISIBLE);
                    recyclerview.setVisibility(View.VISIBLE);

                    isAddMode=true;
                    // The mode is stored on the widget info so it travels with the widget's saved
                    // data.
                    mWidgetInfo.special.mode = "/baidu/faceAddUser";
                }else{
                    addUserBtn.setImageResource(R.mipmap.youshangjiao_adduser);
                    btn_takephoto.setImageResource(R.mipmap.btn_camera);
                    click_layout.setVisibility(View.VISIBLE);
                    add_backgroud.setVisibility(View.VISIBLE);
                    recyclerview.setVisibility(View.INVISIBLE);
                    isAddMode=false;
                    mWidgetInfo.special.mode = "/baidu/faceIdentify";
                }
            }
        });


        btn_takephoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is opened with the mode matching the current state.
                if(isAddMode==true){
                    enterCameraActivity("/baidu/faceAddUser");
                }else {
                    enterCameraActivity("/baidu/faceIdentify");

                }

            }
        });

        setWidgetType(WIDGET_TYPE_CONTROL);

        // The widget takes 6 by 6 units.
        widgetSize = new Size(6, 6);
        addWidgetControl( layout);

    }

    @Override
    void showData(Object data) {


    }


    @Override
    public void fromData(WidgetInfo data) {
        super.fromData(data);

        // The mode is copied only when present; the camera intent created here is reused by
        // enterCameraActivity.
        if(data.special.mode!=null) {
            mWidgetInfo.special.mode=data.special.mode;
            cameraIntent = new Intent(mContext, CameraActivity.class);
        }


    }


    // appends the added "id|name" line (empty for other modes) and reloads the user list once the
    // options hold "id|name" entries
    public void addUserToSpecial(String userId){
        // options must be non-null; with options "1|A" and userId "2|B" the result is "1|A\n2|B",
        // and with empty options it is "2|B".
        if(!"".equals(userId)){
            mWidgetInfo.special.options="".equals(mWidgetInfo.special.options)?userId:mWidgetInfo.special.options+"\n"+userId;
        }
        if(mWidgetInfo.special.options.contains("|")||mWidgetInfo.special.options.contains("\\|")){
            initRecyclerView();
        }

    }


    @Override
    public void toData(WidgetInfo data) {
        super.toData(data);
        // A null special is filled with this widget's own Special object, the same reference and
        // not a copy, and null options become "".
        if(data.special==null){
            data.special=mWidgetInfo.special;
        }
        if(data.special.options==null){
            data.special.options="";
        }

    }


    public void enterCameraActivity(String mode){
        String[] str;
        // A null or empty mode falls back to identify.
        if (mode == null || mode.equals("")) mode = "/baidu/faceIdentify";
        if(cameraIntent==null) {
            cameraIntent = new Intent(mContext, CameraActivity.class);
        }
        if (cameraIntent != null) {
            cameraIntent.putExtra(MODETYPE, mode);
            // Starting with an empty array makes the length check fail when no row is selected, so
            // the user extras are removed.
            str=new String[0];
            // Only a selected entry of exactly "id|name" adds user extras: "7|Ann" sends userId
            // "7" and userName "Ann". Other shapes, or no entry, send none.
            if(listAll!=null &&listAll.size()!=0&&listAll.get(selectedPosition)!=null&&listAll.get(selectedPosition).name.equals("")==false) {
                str = listAll.get(selectedPosition).name.split("\\|");
            }
            if(str.length==2){
                cameraIntent.putExtra("userId",str[0]);
                cameraIntent.putExtra("userName",str[1]);
            }else{
                // The same cameraIntent is reused across launches, so without these removals a
                // previously selected user's id and name would be sent again.
                cameraIntent.removeExtra("userId");
                cameraIntent.removeExtra("userName");
            }
            // The device id serves as the face group, the same value deleteUser sends.
            cameraIntent.putExtra("groupId",mDeviceId);
            ((Activity) mContext).startActivityForResult(cameraIntent, StartActivityFlag);
        }else{
            Log.d(TAG, "cameraIntent ==null ");
        }


    }

    public void initRecyclerView(){
        // Each call starts a new list and, if it gets past the pipe check, a new adapter.
        listAll=new ArrayList<>();
        if(mWidgetInfo.special==null){
            mWidgetInfo.special=new Special();
        }
        if(mWidgetInfo.special.options==null){
            mWidgetInfo.special.options="";
        }
        String s=mWidgetInfo.special.options;


        // Options without a pipe leave listAll empty and return before the RecyclerView is
        // touched.
        if(!s.contains("|")&&!s.contains("\\|")){
            Log.d(TAG, "  !s.contains  ");
            return;
        }
        String[] splitStr;

        // CRLF is used as the separator if any is present, otherwise LF: "1|A\r\n2|B" gives "1|A"
        // and "2|B".
        if(s.contains("\r\n")){
            splitStr=s.split("\r\n");
        }else{
            splitStr=s.split("\n");
        }


        for(int i=0;i<splitStr.length;i++){
            // Pieces that still hold a line break are dropped; with mixed endings,
            // "1|A\r\n2|B\n3|C" yields "1|A" plus a piece "2|B\n3|C" that is skipped.
            if(splitStr[i].contains("\r")||splitStr[i].contains("\n")){
                continue;
            }

            if(i==0){
                listAll.add(new AddUserItem(splitStr[i],true));
                selectedPosition=0;
            }else {
                listAll.add(new AddUserItem(splitStr[i],false));
            }
        }

        LinearLayoutManager layoutManager=new LinearLayoutManager(mContext);
        recyclerview.setLayoutManager(layoutManager);
        // Adding the divider only once keeps repeated reloads from stacking dividers.
        if(recyclerview.getItemDecorationCount()==0){
            recyclerview.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        }
        myAdapter=new MyAdapter(mContext,listAll);
        myAdapter.setOnItemClickListener(new MyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.d(TAG, "position="+position);
                // Single selection: the clicked row is checked, every other row cleared, then the
                // list redraws.
                for(int j=0;j<listAll.size();j++){
                    if(j==position){
                        listAll.get(j).setChecked(true);
                    }else {
                        listAll.get(j).setChecked(false);
                    }
                }
                selectedPosition=position;
                myAdapter.notifyDataSetChanged();
            }
        });

        myAdapter.setOnDeleteBtnClickListener(new MyAdapter.OnDeleteBtnClickListener() {
            @Override
            public void onDeleteBtnClick(View view, int position) {
                deleteUser(listAll,position);
            }
        });
        recyclerview.setAdapter(myAdapter);
    }

    public void deleteUser(List<AddUserItem> list, final int position){

        // The progress text stays visible until either callback hides it.
        tv_progress.setVisibility(View.VISIBLE);
        String[] str;
        // The uid comes from an "id|name" row; any other shape sends an empty uid.
        str = list.get(position).name.split("\\|");
        String uid="";
        if(str.length==2){
            uid=str[0];
        }

        HashMap<String, Object> body = new HashMap<>();
        body.put("uid", uid);

        body.put("groupId", mDeviceId);

        String mode="/baidu/faceDeleteUser";
        // Splitting "/baidu/faceDeleteUser" gives company "baidu" and service "faceDeleteUser".
        String specialMode_company = mode.substring(1, mode.lastIndexOf("/"));
        String specialMode_services = mode.substring(mode.lastIndexOf("/") + 1);
        AIApi.initByBaseURL(this.mContext,"https://proxy.example");

        AIApi.baidu_faceDeleteUser(specialMode_company, specialMode_services,body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                tv_progress.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    // The row is removed only after a successful response, using the position
                    // captured when the delete was tapped.
                    listAll.remove(position);
                    // The selection stays on its user: it moves back one when a row before it or the
                    // selected row itself was removed, so index 2 becomes 1 and 0 stays 0.
                    if(selectedPosition==0){
                        selectedPosition=0;
                    }else if(position<=selectedPosition){
                        selectedPosition-=1;
                    }
                    for(int j=0;j<listAll.size();j++){
                        if(j==selectedPosition){
                            listAll.get(j).setChecked(true);
                        }else {
                            listAll.get(j).setChecked(false);
                        }
                    }
                    myAdapter.notifyDataSetChanged();

                    // Remaining names are joined with newlines and trailing newlines trimmed:
                    // ["1|A","3|C"] becomes "1|A\n3|C", and an empty list becomes "".
                    String temp="";
                    for(int k=0;k<listAll.size();k++){
                        temp+=listAll.get(k).name+"\n";
                    }

                    while(temp.endsWith("\n")) {
                        temp = temp.substring(0, temp.length() - 1);
                    }
                    mWidgetInfo.special.options=temp;
                    ((DashboardActivity) mContext).saveWidgets();

                }else {
                    // On a non-successful response the list and options stay unchanged and only a
                    // toast is shown.
                    TastyToast.makeText(mContext, mContext.getResources().getString(R.string.delete_fail), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                    Log.d(TAG, "baidu_faceDeleteUser onFailure: ");
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                tv_progress.setVisibility(View.GONE);
                TastyToast.makeText(mContext, mContext.getResources().getString(R.string.delete_fail), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                Log.d(TAG, "baidu_faceDeleteUser onFailure: ");
            }
        });

    }


}
