/*
 * Inflates activity_download_loading and ends itself when Done is tapped, returning to the screen
 * below it.
 */
package com.prisanex.propix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown after a finished download: the wallpaper is saved, Done closes the screen.
 */
public class download_loading extends AppCompatActivity {

    Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_loading);

        doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() is the only action; nothing is saved or cleared here.
                finish();
            }
        });
    }
}
