/*
 * Shows a sale offer with the discount percent passed in the launching intent and, on tap, starts
 * the one-time "proversion" purchase through the billing library. Before buying, the code scans
 * installed apps for known patcher tools; if any is found, it shows an error code and closes the
 * screen instead. Purchase results come back through onActivityResult into the billing processor,
 * which then calls the handler methods below.
 */
package com.prisanex.propix;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.List;

public class OfferActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    Bundle extras;
    LinearLayout goProButton;
    BillingProcessor billingProcessor;
    TextView discountText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offer);

        extras = getIntent().getExtras();

        // getInt returns 0 when the key is absent, so a missing value reads as a 0 percent
        // discount.
        int sale = extras.getInt("sale");

        discountText = (TextView) findViewById(R.id.txtb);

        // For example, a sale of 30 displays "30% Off".
        discountText.setText(sale + "% Off");
        billingProcessor = new BillingProcessor( this, AppFile.billingLicenseKey, this);
        billingProcessor.initialize();

        goProButton = (LinearLayout) findViewById(R.id.goPro);

        goProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A detected tool closes the offer screen without any purchase attempt.
                if (scanForPiracy()){

                    finish();

                }else{

                    // When one-time purchases are unsupported, the tap does nothing.
                    if (billingProcessor.isOneTimePurchaseSupported()) {
                        billingProcessor.purchase(OfferActivity.this, "proversion");
                    }

                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the result first; only results it does not recognise go to
        // the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            // Releases the billing connection that onCreate opened.
            billingProcessor.release();
        }
        super.onDestroy();
    }
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        // MainActivity checks the purchase only in onCreate, which is why the message asks for a
        // restart before ads are removed.
        Toast.makeText(this, "Thank You for purchasing the Pro version. Please Restart the App to remove ads", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this, "Billing Failed ", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Checks five fixed package names in turn and returns true at the first one installed.
     */
    private boolean hasPatcherInstalled() {

        final String LUCK_PACKAGE = "com.dimonvideo.luckypatcher";


        final String LUCK_PACKAGE2 = "com.chelpus.lackypatch";


        final String LUCK_PACKAGE3 = "com.android.vending.billing.InAppBillingService.LACK";

        final String FREEDOM_PACKAGE1 = "cc.cz.madkite.freedom";

        final String FREEDOM_PACKAGE2 = "cc.madkite.freedom";

        if(isPackageInstalled(LUCK_PACKAGE)) return true;

        if(isPackageInstalled(LUCK_PACKAGE2)) return true;

        if(isPackageInstalled(LUCK_PACKAGE3)) return true;

        if(isPackageInstalled(FREEDOM_PACKAGE1)) return true;

        if(isPackageInstalled(FREEDOM_PACKAGE2)) return true;

        return false; }

    /**
     * getApplicationInfo throws when the package is absent; any exception is treated as not
     * installed.
     */
    private boolean isPackageInstalled(String packagename) {

        ApplicationInfo info;
        try {
            info = getPackageManager().getApplicationInfo(packagename, 0 );
        } catch( Exception e ) {
            info = null;

        }

        return (info != null); }

    /**
     * Walks every installed app and returns true at the first match, after showing a toast whose
     * code (501 to 506) tells which rule matched; it then also checks the fixed name list, which
     * gives code 509.
     */
    public boolean scanForPiracy(){

        final PackageManager pm = this.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // The rules run in order, so an app that fits several gets the code of the first one that
        // matches.
        for (ApplicationInfo packageInfo : packages) {
            String name = packageInfo.name;
            String packageName = packageInfo.packageName;
            // ApplicationInfo.name is the app's Application class and can be null; the resulting
            // exception is caught, and the remaining rules for that package are skipped.
            try {
                if (name.contains("LuckyApp") && packageName.contains("luckypatcher")) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 501", Toast.LENGTH_LONG).show();
                    return true;
                }else if (name.contains("LuckyApp") && packageName.contains("ru.")) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 502", Toast.LENGTH_LONG).show();
                    return true;
                }else if (name.contains("com.lp.LuckyApp")) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 503", Toast.LENGTH_LONG).show();
                    return true;
                }else if (packageName.contains("luckypatcher")) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 504", Toast.LENGTH_LONG).show();
                    return true;
                }else if (packageName.contains("madkite.freedom")) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 505", Toast.LENGTH_LONG).show();
                    return true;
                }else if (name.contains("LuckyApp") && packageName.contains(AppFile.packageSuffix)) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 506", Toast.LENGTH_LONG).show();
                    return true;
                }

            } catch (Exception e) {
            }

            Log.d("pack", "Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));
        }

        // Runs after the loop, so it only decides the result when no installed app matched a rule.
        if (hasPatcherInstalled()) {
            Toast.makeText(this, "Please reinstall the App, Error Code - 509", Toast.LENGTH_LONG).show();
            return true; }

        return false;
    }


}
