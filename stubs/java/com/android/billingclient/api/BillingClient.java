package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Google Play Billing's BillingClient: the Play store is an in-process store, one
 * for the whole JVM and shared by every client, holding the purchases the player owns. Every
 * answer is posted to the main looper, as Play answers on the main thread.
 * <p>
 * The player never pays unless a test says so: a purchase flow ends USER_CANCELED, except the
 * one flow after {@link #payNextPurchase()}, which adds a PURCHASED, unacknowledged purchase of
 * the product to the owned ones and reports it OK. {@link #resetStandIn()} empties the store.
 */
public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    // ---------------------------------------------------------------- the shared store

    /** One owned purchase: its product type and its current JSON (it changes on acknowledgement). */
    private static final class Owned {
        final String type;
        JSONObject json;

        Owned(String type, JSONObject json) {
            this.type = type;
            this.json = json;
        }

        String token() {
            return json.optString("purchaseToken");
        }

        Purchase toPurchase() {
            String text = json.toString();
            try {
                return new Purchase(text, sign(text));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final List<Owned> owned = new ArrayList<>();
    private static boolean payNext;
    private static final AtomicInteger orderCounter = new AtomicInteger();
    private static final SecureRandom random = new SecureRandom();

    /** Test hook: the next purchase flow (one only) is paid. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /** Test hook: forgets every owned purchase and any pending payNextPurchase. */
    public static synchronized void resetStandIn() {
        owned.clear();
        payNext = false;
    }

    private static Owned findOwned(String purchaseToken) {
        for (Owned o : owned) {
            if (o.token().equals(purchaseToken)) {
                return o;
            }
        }
        return null;
    }

    /** The store's signature of a purchase JSON: a Base64 SHA-256 digest of it. */
    private static String sign(String json) {
        try {
            // A digest, not an RSA signature, so checking it against the app's Play public key
            // fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newPurchaseToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }

    // ---------------------------------------------------------------- one client

    private final String packageName;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private volatile boolean ended;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing, while Play Billing's build() throws IllegalArgumentException unless this
         * was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with a null listener too, where Play Billing's build() throws; here a null
         * listener only fails once a purchase flow answers.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready; call startConnection first.");
    }

    /** Runs on the main looper unless the client has been ended by then. */
    private void post(final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ended) {
                    answer.run();
                }
            }
        });
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Clearing ended lets a client reconnect after endConnection, while Play Billing answers a
        // closed client with DEVELOPER_ERROR and wants a new instance;
        // onBillingServiceDisconnected is never called by this stub.
        ended = false;
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
        ended = true;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Owned o : owned) {
                if (o.type.equals(skuType)) {
                    list.add(o.toPurchase());
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            final BillingResult r = disconnected();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(r, null);
                }
            });
            return;
        }
        // Every requested id gets details without any lookup, so an id Play does not know is still
        // returned, whereas Play leaves it out of the list.
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /**
     * Starts the purchase of the product. The outcome goes to the PurchasesUpdatedListener: OK
     * with the new purchase when a test called payNextPurchase (that call is then used up),
     * USER_CANCELED otherwise, and ITEM_ALREADY_OWNED, without a payment, while an unconsumed
     * purchase of the product is owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        // The activity is never used and no purchase screen opens, unlike Play, which shows its UI
        // over that activity.
        SkuDetails sku = params.getSkuDetails();
        final BillingResult answer;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            boolean alreadyOwned = false;
            for (Owned o : owned) {
                if (o.json.optString("productId").equals(sku.getSku())) {
                    alreadyOwned = true;
                    break;
                }
            }
            if (alreadyOwned) {
                answer = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                purchases = null;
            } else if (payNext) {
                payNext = false;
                Owned o = new Owned(sku.getType(), newPurchaseJson(sku.getSku()));
                owned.add(o);
                answer = result(BillingResponseCode.OK, "");
                purchases = Collections.singletonList(o.toPurchase());
            } else {
                answer = result(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
                purchases = null;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(answer, purchases);
            }
        });
        return answer.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED
                ? answer : result(BillingResponseCode.OK, "");
    }

    private JSONObject newPurchaseJson(String sku) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "GPA." + orderCounter.incrementAndGet());
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("purchaseToken", newPurchaseToken());
            json.put("acknowledged", false);
            json.put("developerPayload", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult answer;
        if (!ready) {
            answer = disconnected();
        } else {
            synchronized (BillingClient.class) {
                Owned o = findOwned(params.getPurchaseToken());
                if (o == null) {
                    answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
                } else {
                    try {
                        JSONObject json = new JSONObject(o.json.toString());
                        json.put("acknowledged", true);
                        json.put("developerPayload", params.getDeveloperPayload() == null ? "" : params.getDeveloperPayload());
                        o.json = json;
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    answer = result(BillingResponseCode.OK, "");
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult answer;
        if (!ready) {
            answer = disconnected();
        } else {
            synchronized (BillingClient.class) {
                boolean removed = false;
                for (Iterator<Owned> it = owned.iterator(); it.hasNext(); ) {
                    if (it.next().token().equals(token)) {
                        it.remove();
                        removed = true;
                        break;
                    }
                }
                answer = removed ? result(BillingResponseCode.OK, "")
                        : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, token);
            }
        });
    }
}
