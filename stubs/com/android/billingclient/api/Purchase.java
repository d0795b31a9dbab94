// Stand-in for Play Billing 1.x's Purchase (com.android.billingclient.api): a plain value a test builds.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;
    private final String originalJson;
    private final String signature;
    private final long purchaseTime;

    public Purchase(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
        // The time is set when the object is made. The library's Purchase instead reads the
        // purchase time and product id from the JSON it is given.
        this.purchaseTime = System.currentTimeMillis();
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        /** The purchases; non-null when the code is OK. */
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
