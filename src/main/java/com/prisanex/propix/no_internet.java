/*
 * A full-screen activity shown when there is no connection. Try Again closes it only once Wi-Fi or
 * mobile data is connected, and Back closes the whole task.
 */
package com.prisanex.propix;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class no_internet extends AppCompatActivity  {
    Button tryAgainButton;
    Resources resources;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        resources=this.getResources();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Status bar colouring needs API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = resources.getColor(R.color.colorPrimary);
            getWindow().setStatusBarColor(color);
        }

        tryAgainButton=findViewById(R.id.try_again);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While offline, the tap does nothing, which keeps the user on this screen.
                if (!isNetworkAvailable(getApplicationContext())){
                    return;
                }
                else{
                    finish();
                }
            }
        });
    }
    /**
     * Only the Wi-Fi and mobile network types are checked, so a connection of any other type, such
     * as Ethernet, counts as none. Each lookup may be null when the device lacks that type.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return ((wifiInfo!=null && wifiInfo.isConnected()) || (mobileInfo !=null && mobileInfo.isConnected()));

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also finishes the activities below this one in the task, so Back does not
        // return to any earlier screen.
        finishAffinity();



    }
}
