/*
 * Sets the window to full screen before inflating the layout, then has Glide load the "img" extra
 * into full_image.
 */
package com.prisanex.propix;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/**
 * Shows the image at the "img" url full screen.
 */
public class ViewImage extends AppCompatActivity {

    ImageView fullImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_FULLSCREEN hides the status bar for this window only.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_image);

        fullImage = findViewById(R.id.full_image);
        Glide.with(this).load(getIntent().getStringExtra("img")).into(fullImage);
    }
}
