package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for ONE store IAP's PurchaseClient: the ONE store service is an in-process store,
 * one for the whole JVM and shared by every client, holding the purchases the player owns.
 * Every answer is posted to the main looper; answers to a terminated client are dropped.
 * <p>
 * The player never pays unless a test says so: a purchase flow ends RESULT_USER_CANCELED,
 * except the one flow after {@link #payNextPurchase()}, which adds the purchase to the owned
 * ones and reports it. {@link #resetStandIn()} empties the store. connect needs the ONE store
 * app on the device (AppInstaller), as the service lives in it.
 */
public class PurchaseClient {

    // ---------------------------------------------------------------- listeners

    /** Failures every service call can end in, besides onError with an IapResult. */
    public interface IapErrorListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends IapErrorListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends IapErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface PurchaseFlowListener extends IapErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends IapErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface QueryProductsListener extends IapErrorListener {
        void onSuccess(List<ProductDetail> productDetailList);
    }

    public interface LoginFlowListener extends IapErrorListener {
        void onSuccess();
    }

    // ---------------------------------------------------------------- the shared store

    private static final class Owned {
        final String productType;
        final PurchaseData data;

        Owned(String productType, PurchaseData data) {
            this.productType = productType;
            this.data = data;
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

    /** The store's signature of a purchase JSON: a Base64 SHA-256 digest of it. */
    private static String sign(String json) {
        try {
            // This is a digest, not the RSA signature the real store gives, so checking it against
            // the app's license public key fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- one client

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private volatile boolean terminated;
    /** Answers of flows (login, purchase) not delivered yet; handle*Data delivers them early. */
    private Runnable pendingLoginAnswer;
    private Runnable pendingPurchaseAnswer;

    /**
     * appId is ignored, and no service is bound here.
     */
    public PurchaseClient(Context context, String appId) {
        this.context = context;
    }

    private void post(final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!terminated) {
                    answer.run();
                }
            }
        });
    }

    /** Posts the not-connected failure, or returns false when the client is connected. */
    private boolean refuseUnconnected(final IapErrorListener listener) {
        if (connected) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onErrorRemoteException();
            }
        });
        return true;
    }

    public void connect(final ServiceConnectionListener listener) {
        terminated = false;
        final boolean installed = AppInstaller.isInstalledOneStoreService(context);
        post(new Runnable() {
            @Override
            public void run() {
                if (installed) {
                    connected = true;
                    listener.onConnected();
                } else {
                    listener.onErrorNeedUpdateException();
                }
            }
        });
    }

    public void terminate() {
        connected = false;
        terminated = true;
        pendingLoginAnswer = null;
        pendingPurchaseAnswer = null;
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        if (refuseUnconnected(listener)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        if (refuseUnconnected(listener)) {
            return;
        }
        final List<PurchaseData> list = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            for (Owned o : owned) {
                if (o.productType.equals(productType)) {
                    list.add(o.data);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(list, productType);
            }
        });
    }

    /**
     * Buys the product. The answer goes to the listener: onSuccess with the new purchase when a
     * test called payNextPurchase (that call is then used up), RESULT_USER_CANCELED otherwise,
     * and RESULT_ITEM_ALREADY_OWNED, without a payment, while an unconsumed purchase of the
     * product is owned.
     */
    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String developerPayload,
                                        String gameUserId, boolean promotionApplicable,
                                        final PurchaseFlowListener listener) {
        if (refuseUnconnected(listener)) {
            return;
        }
        final PurchaseData bought;
        final IapResult failure;
        synchronized (PurchaseClient.class) {
            boolean alreadyOwned = false;
            for (Owned o : owned) {
                if (o.data.getProductId().equals(productId)) {
                    alreadyOwned = true;
                    break;
                }
            }
            if (alreadyOwned) {
                bought = null;
                failure = IapResult.RESULT_ITEM_ALREADY_OWNED;
            } else if (payNext) {
                payNext = false;
                bought = newPurchase(productId, developerPayload);
                owned.add(new Owned(productType, bought));
                failure = null;
            } else {
                bought = null;
                failure = IapResult.RESULT_USER_CANCELED;
            }
        }
        // No store screen opens: activity, requestCode, productName, gameUserId and
        // promotionApplicable are ignored, and the answer arrives by itself, without an activity
        // result.
        pendingPurchaseAnswer = new Runnable() {
            @Override
            public void run() {
                if (bought != null) {
                    listener.onSuccess(bought);
                } else {
                    listener.onError(failure);
                }
            }
        };
        post(new Runnable() {
            @Override
            public void run() {
                deliverPendingPurchase();
            }
        });
    }

    private PurchaseData newPurchase(String productId, String developerPayload) {
        try {
            JSONObject json = new JSONObject();
            int n = orderCounter.incrementAndGet();
            json.put("orderId", String.format(Locale.US, "ONESTORE7_%020d", n));
            json.put("packageName", context.getPackageName());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseId", String.format(Locale.US, "%016x", random.nextLong()));
            json.put("developerPayload", developerPayload == null ? "" : developerPayload);
            json.put("purchaseState", 0);
            String text = json.toString();
            return new PurchaseData(text, sign(text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        if (refuseUnconnected(listener)) {
            return;
        }
        boolean removed = false;
        synchronized (PurchaseClient.class) {
            for (Iterator<Owned> it = owned.iterator(); it.hasNext(); ) {
                if (it.next().data.getPurchaseId().equals(purchaseData.getPurchaseId())) {
                    it.remove();
                    removed = true;
                    break;
                }
            }
        }
        final boolean consumed = removed;
        post(new Runnable() {
            @Override
            public void run() {
                if (consumed) {
                    listener.onSuccess(purchaseData);
                } else {
                    listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
                }
            }
        });
    }

    /** The stand-in's player is always logged in to ONE store, so the login flow succeeds. */
    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, final LoginFlowListener listener) {
        if (refuseUnconnected(listener)) {
            return;
        }
        // No login screen opens, and the answer is posted directly.
        pendingLoginAnswer = new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        };
        post(new Runnable() {
            @Override
            public void run() {
                deliverPendingLogin();
            }
        });
    }

    /** Delivers a login flow's answer now if it is still pending; false when none is. */
    public boolean handleLoginData(Intent data) {
        // The Intent is ignored; the real client reads the flow's result from it, while here the
        // stored answer is delivered instead.
        return deliverPendingLogin();
    }

    /** Delivers a purchase flow's answer now if it is still pending; false when none is. */
    public boolean handlePurchaseData(Intent data) {
        return deliverPendingPurchase();
    }

    private boolean deliverPendingLogin() {
        Runnable answer = pendingLoginAnswer;
        pendingLoginAnswer = null;
        if (answer == null || terminated) {
            return false;
        }
        answer.run();
        return true;
    }

    private boolean deliverPendingPurchase() {
        Runnable answer = pendingPurchaseAnswer;
        pendingPurchaseAnswer = null;
        if (answer == null || terminated) {
            return false;
        }
        answer.run();
        return true;
    }
}
