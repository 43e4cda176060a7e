/*
 * Binds a BillingProcessor to this screen for its lifetime. onCreate creates and initializes it
 * with AppFile.billingLicenseKey and this activity as the handler. The buy button asks it for the
 * "proversion" purchase, activity results pass through it first, and onDestroy releases it.
 * Outcomes come back through the handler callbacks, which only show toasts.
 */
package com.prisanex.propix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

/**
 * Go-pro screen: tells what pro gives and starts the "proversion" purchase.
 */
public class Pro_details extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    BillingProcessor billingProcessor;
    Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_details);

        billingProcessor = new BillingProcessor(this, AppFile.billingLicenseKey, this);
        billingProcessor.initialize();

        buyButton = findViewById(R.id.buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When one-time purchases are not supported, the tap does nothing and shows no
                // message.
                if (billingProcessor.isOneTimePurchaseSupported()) {
                    billingProcessor.purchase(Pro_details.this, "proversion");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing flow's result is consumed here; only results it does not claim reach the
        // default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Toast.makeText(this, "Thank You for purchasing the Pro version. Please Restart the App to remove ads", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Every errorCode and error gets the same short toast.
        Toast.makeText(this, "Billing Failed ", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {
    }
}
