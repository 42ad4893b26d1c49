package com.jalvevel.mdashboard;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the same remote image in three views. Glide plays it if it is an animated GIF and shows it
 * still otherwise.
 */
public class MessageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_message);
        ImageView gifImageView = (ImageView) findViewById(R.id.gifImage);
        Glide.with(this).load("http://img1.imgtn.bdimg.com/it/u=3441221587,1589684164&fm=21&gp=0.jpg").into(gifImageView);
        ImageView gifImageView2 = (ImageView) findViewById(R.id.gifImage2);
        Glide.with(this).load("http://img1.imgtn.bdimg.com/it/u=3441221587,1589684164&fm=21&gp=0.jpg").into(gifImageView2);
        ImageView gifImageView3 = (ImageView) findViewById(R.id.gifImage3);
        Glide.with(this).load("http://img1.imgtn.bdimg.com/it/u=3441221587,1589684164&fm=21&gp=0.jpg").into(gifImageView3);

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_event;
    }
}
