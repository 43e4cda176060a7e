// Stand-in for the in-app billing library's TransactionDetails (never filled here: nothing is bought).
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public String productId;
}
