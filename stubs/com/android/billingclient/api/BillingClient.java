// Stand-in for Play Billing 1.x's BillingClient (com.android.billingclient.api); no store here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A billing client that answers "not paid". Every callback is posted to the main looper, never
 * made inside the call, and none comes after endConnection().
 *
 * querySkuDetailsAsync answers OK only with the requested products a test has registered; when none
 * of them is registered it answers ITEM_UNAVAILABLE with an empty list. (An OK empty list would make
 * DonateDialog and ShopItemDialog enable a purple buy button with no price and no click handler; a
 * non-OK code makes them show the no-connection text instead.)
 */
public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, String> testProducts = new LinkedHashMap<>();
    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static BillingClient lastBuilt;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean started;
    private boolean ready;
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        // The context is dropped in this stub, while the library's builder keeps it to bind to the
        // Play Store billing service.
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        if (ended) {
            return;
        }
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ended) {
                    return;
                }
                ready = true;
                // This stub never calls onBillingServiceDisconnected, unlike the library, which
                // calls it when the service connection drops.
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ended = true;
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }

    /** Answers at once: OK with the purchases a test delivered (none by default). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(testPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            String price = testProducts.get(sku);
            if (price != null) {
                found.add(new SkuDetails(sku, price));
            }
        }
        final int code;
        if (!ready) {
            code = BillingResponse.SERVICE_DISCONNECTED;
        } else if (found.isEmpty()) {
            code = BillingResponse.ITEM_UNAVAILABLE;
        } else {
            code = BillingResponse.OK;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(code, found);
            }
        });
    }

    /** Makes no purchase: the purchases listener hears USER_CANCELED with a null list. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        if (params.getSkuDetails() == null) {
            return BillingResponse.DEVELOPER_ERROR;
        }
        post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        // The token is not looked up, and the purchase stays in testPurchases. queryPurchases in
        // this stub still lists it, whereas the library stops listing a consumed item as owned.
        final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    private void post(final Runnable runnable) {
        if (ended) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ended) {
                    runnable.run();
                }
            }
        });
    }

    /** Test hook: querySkuDetailsAsync offers this product from now on. */
    public static void addTestProduct(String sku, String price) {
        testProducts.put(sku, price);
    }

    /**
     * Test hook: records the purchase (queryPurchases lists it from now on) and, if the most
     * recently built client is connected, posts it to that client's PurchasesUpdatedListener with OK.
     */
    public static void deliverTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
        final BillingClient client = lastBuilt;
        if (client == null || !client.started || client.ended) {
            return;
        }
        final List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        client.post(new Runnable() {
            @Override
            public void run() {
                client.purchasesListener.onPurchasesUpdated(BillingResponse.OK, purchases);
            }
        });
    }

    /** Test hook: forgets the test products, purchases and the last built client. */
    public static void resetTestState() {
        testProducts.clear();
        testPurchases.clear();
        lastBuilt = null;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            BillingClient client = new BillingClient(listener);
            lastBuilt = client;
            return client;
        }
    }
}
