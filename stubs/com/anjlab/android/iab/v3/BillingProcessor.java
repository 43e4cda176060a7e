// Stand-in for the in-app billing library's BillingProcessor: there is no store, so every product answers unpaid.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Filled only by markPurchasedForTest.
    private static final Set<String> purchasedForTest = new HashSet<>();

    private final IBillingHandler handler;
    private boolean released;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    public void initialize() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!released && handler != null) handler.onBillingInitialized();
            }
        });
    }

    /**
     * A fixed false here, while the library asks Google Play for owned purchases.
     */
    public boolean loadOwnedPurchasesFromGoogle() {
        return false;
    }

    public boolean isPurchased(String productId) {
        synchronized (purchasedForTest) {
            return purchasedForTest.contains(productId);
        }
    }

    public boolean isOneTimePurchaseSupported() {
        return true;
    }

    /**
     * Unlike the library, which opens the Play purchase flow, this stub only reports billing
     * unavailable to the handler and returns false.
     */
    public boolean purchase(Activity activity, String productId) {
        if (handler != null) handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        released = true;
    }

    // Test hook: only tests call this.
    public static void markPurchasedForTest(String productId) {
        synchronized (purchasedForTest) {
            purchasedForTest.add(productId);
        }
    }

    // Test hook: only tests call this.
    public static void clearPurchasesForTest() {
        synchronized (purchasedForTest) {
            purchasedForTest.clear();
        }
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
