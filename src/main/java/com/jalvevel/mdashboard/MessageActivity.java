package com.jalvevel.mdashboard;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the same remote image in three views. With asGif, Glide reports a load failure instead of
 * showing a still frame when the image is not an animated GIF.
 */
public class MessageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_message);
        ImageView gifImageView = (ImageView) findViewById(R.id.gifImage);
        Glide.with(this).load("http://img1.imgtn.bdimg.com/it/u=3441221587,1589684164&fm=21&gp=0.jpg").asGif().into(gifImageView);
        ImageView gifImageView2 = (ImageView) findViewById(R.id.gifImage2);
        Glide.with(this).load("http://img1.imgtn.bdimg.com/it/u=3441221587,1589684164&fm=21&gp=0.jpg").asGif().into(gifImageView2);
        ImageView gifImageView3 = (ImageView) findViewById(R.id.gifImage3);
        Glide.with(this).load("http://img1.imgtn.bdimg.com/it/u=3441221587,1589684164&fm=21&gp=0.jpg").asGif().into(gifImageView3);

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_event;
    }
}
