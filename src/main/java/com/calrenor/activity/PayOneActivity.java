/*
 * Runs one in-app purchase through the ONE store IAP library's PurchaseClient and reports the
 * outcome to the caller through setResult with a "message" extra. onCreate checks the product and
 * order ids, the store service and the app id, then connects. From there each async listener
 * starts the next step: billing check, then purchase query, then either server verification of a
 * leftover purchase of the same product or a new purchase flow. A verified purchase is consumed
 * and its OrderCache entry removed; after a leftover it buys again, otherwise it finishes with
 * RESULT_OK. Verification results reach the UI through ResultHandler, and most failures end in
 * finishWithError with RESULT_CANCELED.
 */
package com.calrenor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.sdk.net.ResultCallback;
import com.calrenor.GoldSdkConstant;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.db.OrderCache;
import com.calrenor.base.utils.LogUtil;
import com.onestore.iap.api.AppInstaller;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PayOneActivity extends BaseActivity {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Created in connectPurchaseClient and null until then, so it stays null when onCreate stops
	 * early; that is why each caller and onDestroy check it.
	 */
	private PurchaseClient purchaseClient;

	/**
	 * Read from the string resource named sdk_one_app_id; onCreate stops with an error when it is
	 * empty.
	 */
	String appId;

	/**
	 * productId and orderId come from the launching intent's "product_id" and "order_id" extras;
	 * orderId starts as "" so an intent without extras fails the check in onCreate.
	 */
	String productId;
	String orderId = "";
	/**
	 * Built in onCreate on the main thread, so the verification callbacks post their UI work back
	 * to that thread through it.
	 */
	ResultHandler handler;

	/**
	 * Set only when handlePurchaseList finds a leftover purchase of this product. While it is
	 * true, a successful consume starts buyProduct instead of finishing with RESULT_OK.
	 */
	AtomicBoolean consumeThenBuy = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");

		if (getIntent().getExtras() != null) {
			orderId = this.getIntent().getExtras().getString("order_id");
			productId = this.getIntent().getExtras().getString("product_id");
		}

		// TextUtils.isEmpty treats null and "" alike, so a missing extra and an empty one both
		// stop here before anything connects.
		if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(orderId)) {
			LogUtil.logError(TAG, "Please put product id and order id.");
			finishWithError("Please put product id and order id.");
			return;
		}

		// Checked before the app id lookup and the connection, so a device without the store
		// service finishes at once with the install message.
		if (!AppInstaller.isInstalledOneStoreService(this)) {
			showInstallPrompt();
			return;
		}

		appId = getString(LogUtil.getResourceId("string", "sdk_one_app_id"));
		if (TextUtils.isEmpty(appId)) {
			LogUtil.logError(TAG, "Please set app id in config.xml.");
			finishWithError("Please set app id in config.xml.");
			return;
		}
		// The handler exists only once every check has passed; connectPurchaseClient starts the
		// chain that continues in serviceConnectionListener.onConnected.
		handler = new ResultHandler(PayOneActivity.this);
		connectPurchaseClient();
	}

	private void connectPurchaseClient() {
		purchaseClient = new PurchaseClient(this, appId);
		purchaseClient.connect(serviceConnectionListener);
	}

	/**
	 * First step after connecting and again after a successful login; success goes on to
	 * loadPurchases, and RESULT_NEED_LOGIN leads to promptLogin.
	 */
	private void checkBillingSupported() {
		Log.d(TAG, "checkBillingSupportedAndLoadPurchases()");
		if (purchaseClient == null) {
			finishWithError("PurchaseClient is not initialized.");
			Log.d(TAG, "PurchaseClient is not initialized");
			return;
		}
		showProgress(true);
		purchaseClient.isBillingSupportedAsync(5, billingSupportedListener);
    }

	/**
	 * Asks for the user's in-app purchases so one of this product left from an earlier run is
	 * settled before buying again; results arrive in queryPurchaseListener.
	 */
	private void loadPurchases() {
		Log.i(TAG, "loadPurchase() :: productType - " + IapEnum.ProductType.IN_APP.getType());
		if (purchaseClient == null) {
			Log.e(TAG, "PurchaseClient is not initialized");
			toastAndClose("PurchaseClient is not initialized");
			return;
		}
		showProgress(true);
		purchaseClient.queryPurchasesAsync(5, IapEnum.ProductType.IN_APP.getType(), queryPurchaseListener);
    }

	/**
	 * Takes the first purchase whose product id equals productId ignoring case, so "gem_10"
	 * matches "GEM_10". A match is cached if its payload is not cached yet, marked with
	 * consumeThenBuy and verified with flag 2; with no match, including an empty list, a new
	 * purchase starts.
	 */
	private void handlePurchaseList(List<PurchaseData> purchaseDataList) {
		Log.i(TAG, "onLoadPurchaseInApp() :: purchaseDataList - " + purchaseDataList.toString());
		PurchaseData purchaseData = null;
		for (PurchaseData data : purchaseDataList) {
			if (productId.equalsIgnoreCase(data.getProductId())) {
				purchaseData = data;
				break;
			}
		}
		if (purchaseData != null) {
			LogUtil.showToast(PayOneActivity.this,
					getResources().getString(R.string.sdk_pay_order_notice_old));
			// The developer payload is the cache key, the same key consumeListener removes after
			// the item is consumed.
			if (!OrderCache.containsOrder(purchaseData.getDeveloperPayload())) {
				OrderCache.saveOrder("onestore", purchaseData.getDeveloperPayload(), purchaseData.getSignature(), purchaseData.getPurchaseData(), purchaseData.getPurchaseId(), purchaseData.getOrderId());
			}
			// Set before verifyPurchase because the consume it may trigger reads this flag to
			// choose between buying and finishing.
			consumeThenBuy.set(true);
			verifyPurchase(purchaseData, 2);
		}
		else
			buyProduct(productId);
	}

	/**
	 * Opens the store purchase screen with request code 2001, which onActivityResult matches, and
	 * passes orderId with the product; the outcome arrives in purchaseFlowListener.
	 */
	private void buyProduct(String productId) {
		Log.d(TAG, "buyProduct() - productId:" + productId + " productType: " + IapEnum.ProductType.IN_APP.getType());
		if (purchaseClient == null) {
			Log.d(TAG, "PurchaseClient is not initialized");
			toastAndClose("PurchaseClient is not initialized. - buyProduct");
			return;
		}
		showProgress(true);
		purchaseClient.launchPurchaseFlowAsync(5, PayOneActivity.this, 2001, productId, "", IapEnum.ProductType.IN_APP.getType(), orderId, "",
			false, purchaseFlowListener);
    }

	/**
	 * Asks the game server through UserApi to confirm the purchase; flag 2 marks a leftover
	 * purchase from handlePurchaseList and 3 a new one from purchaseFlowListener. onResult expects
	 * obj to be the response code as a decimal string.
	 */
	private void verifyPurchase(final PurchaseData purchaseData, final int flag) {
		UserApi.getInstance().confirmOneStorePurchase(purchaseData, flag, new ResultCallback() {
			@Override
			public void onResult(Object obj, String code, String message) {
				Message msg = new Message();
				int responseCode = Integer.valueOf((String) obj);
				// Codes 1000000, 1000001, 1000002 and 1000006 lead to consumption; 1000004 and
				// 1000100 end as a failure; any other code posts message 3 with the purchase and
				// flag so the player can retry.
				switch (responseCode) {
					case 1000000:
					case 1000001:
					case 1000002:
					case 1000006:
						LogUtil.logInfo(TAG, "Code=" + responseCode + "; Start consume." + purchaseData.toString());
						//The purchase_data will be used to consume the item
						consumeItem(purchaseData);
						break;

					case 1000004:
					case 1000100:
						// Message 2 makes ResultHandler toast and finish with RESULT_CANCELED; the
						// purchase is not consumed.
						handler.sendEmptyMessage(2);
						return;

					default :
						msg.what = 3;
						msg.obj = purchaseData;
						msg.arg1 = flag;
						handler.sendMessage(msg);
						break;
				}
			}

			@Override
			public void onError(Exception e) {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = purchaseData;
				msg.arg1 = flag;
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(String resCode, String message) {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = purchaseData;
				msg.arg1 = flag;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Consumes the verified purchase; consumeListener then clears its OrderCache entry and either
	 * buys again or finishes.
	 */
	private void consumeItem(PurchaseData consumePurchaseData) {
		// request consume
		Log.e(TAG, "consumeItem() :: getProductId - " + consumePurchaseData.getProductId() + " getPurchaseId -" + consumePurchaseData.getPurchaseId());
		if (purchaseClient == null) {
			Log.d(TAG, "PurchaseClient is not initialized");
			toastAndClose("PurchaseClient is not initialized. - consumeItem");
			return;
		}

		purchaseClient.consumeAsync(5, consumePurchaseData, consumeListener);
	}

	/**
	 * The dialog cannot be dismissed by back or an outside touch, so the player must choose retry
	 * or close. Closing finishes with RESULT_EXCEPTION_RETRYPAY_EXCEPTION.
	 */
	void showRetryDialog(final PurchaseData purchaseData, final int flag) {
		// setContentView comes after show because AlertDialog sets up its own content when first
		// shown and would replace a layout set earlier; the findViewById calls below need that
		// layout.
		final AlertDialog dialog = new AlertDialog.Builder(PayOneActivity.this).create();
		dialog.show();
		dialog.setContentView(R.layout.sdk_common_dialog_notitle);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		TextView tv = dialog.findViewById(R.id.sdk_common_dialog_notitle_sure);
		tv.setText(getResources().getString(R.string.sdk_pay_google_notice_alert_retry));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showProgress(true);
				// Retry reruns verifyPurchase with the same purchase and flag, so a leftover
				// purchase still leads to a new buy once it is consumed.
				verifyPurchase(purchaseData, flag);
			}
		});

		tv = dialog.findViewById(R.id.sdk_common_dialog_notitle_cancle);
		tv.setText(getResources().getString(R.string.sdk_pay_google_notice_alert_close));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Closing here leaves the purchase unconsumed and its OrderCache entry in place.
				finishWithResult(GoldSdkConstant.RESULT_EXCEPTION_RETRYPAY_EXCEPTION, "支付成功，但订单验证信息发送失败，玩家拒绝重试");
				close();
			}
		});

		tv = dialog.findViewById(R.id.sdk_common_dialog_notitle_content);
		tv.setText(getResources().getString(R.string.sdk_pay_notice6));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy()");

		if (purchaseClient == null) {
			Log.d(TAG, "PurchaseClient is not initialized");
			return;
		}
		// Releases the store service connection; skipped when onCreate finished before a client
		// was created.
		purchaseClient.terminate();
	}

	/**
	 * Runs when the billing check reports RESULT_NEED_LOGIN. Choosing yes launches the store login
	 * with request code 1001, whose result passes through onActivityResult to loginFlowListener,
	 * which repeats the billing check.
	 */
	private void promptLogin() {
		Log.d(TAG, "loadLoginFlow()");

		if (purchaseClient == null) {
			Log.d(TAG, "PurchaseClient is not initialized");
			return;
		}
		DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				purchaseClient.launchLoginFlowAsync(5, PayOneActivity.this, 1001, loginFlowListener);
			}
		};

		showConfirmDialog(
				"원스토어 계정 정보를 확인 할 수 없습니다. 로그인 하시겠습니까?",
				loginListener
        );
	}

	/**
	 * Used both when the store service is missing and when any listener reports that it needs an
	 * update; the activity finishes with RESULT_CANCELED.
	 */
	private void showInstallPrompt() {
		LogUtil.logError(TAG, "Please install One Store.");
		finishWithError("원스토어 서비스 업데이트 후 구매가 가능합니다.\n원스토어 서비스 설치 후 구매가 가능합니다.");
	}

	public void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener) {
		// Posted to the UI thread so callers on any thread, such as the billing listeners, can use
		// it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				new android.app.AlertDialog.Builder(PayOneActivity.this)
						.setMessage(message)
						.setPositiveButton(R.string.btn_yes, listener)
						.setNegativeButton(R.string.btn_no, null)
						.create()
						.show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Progress is hidden for any returning activity; 1001 and 2001 are the request codes given
		// to the login and purchase launches.
		showProgress(false);
		Log.e(TAG, "onActivityResult resultCode " + resultCode);
		switch (requestCode) {
			case 1001:
				if (resultCode == RESULT_OK) {
					// The returned intent is passed to the client; a false result or a cancel is
					// only logged here.
					boolean result = purchaseClient.handleLoginData(data);
					if (!result) {
						Log.e(TAG, "onActivityResult handleLoginData false ");
					}
				} else {
					Log.e(TAG, "onActivityResult user canceled");
				}
				break;
			case 2001:
				if (resultCode == RESULT_OK) {
					// Same as the login case: handlePurchaseData takes the intent, and a false
					// result or a cancel is only logged.
					boolean result = purchaseClient.handlePurchaseData(data);
					if (!result) {
						Log.e(TAG, "onActivityResult handlePurchaseData false ");
					}
				} else {
					Log.e(TAG, "onActivityResult user canceled");
				}
				break;
		}
	}

	PurchaseClient.ServiceConnectionListener serviceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
		@Override
		public void onConnected() {
			Log.d(TAG, "Service connected");
			checkBillingSupported();
		}

		@Override
		public void onDisconnected() {
			Log.d(TAG, "Service disconnected");
			// A disconnect at any point ends the activity with RESULT_CANCELED.
			finishWithError("Service disconnected.");
		}

		@Override
		public void onErrorNeedUpdateException() {
			Log.e(TAG, "connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			showInstallPrompt();
		}
	};

	PurchaseClient.BillingSupportedListener billingSupportedListener = new PurchaseClient.BillingSupportedListener() {
		@Override
		public void onSuccess() {
			Log.d(TAG, "isBillingSupportedAsync onSuccess");
			// Every callback of this listener hides progress; only success and a login request
			// keep the flow going.
			showProgress(false);
			loadPurchases();
		}

		@Override
		public void onError(IapResult result) {
			Log.e(TAG, "isBillingSupportedAsync onError, " + result.toString());
			showProgress(false);
			if (IapResult.RESULT_NEED_LOGIN == result) {
				promptLogin();
			} else {
				LogUtil.logError(TAG, "不具备支付条件。" + result.toString());
				finishWithError("원스토어 서비스와 연결을 할 수 없습니다");
			}
		}

		@Override
		public void onErrorRemoteException() {
			Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
			showProgress(false);
			LogUtil.logError(TAG, "不具备支付条件。" + "onErrorRemoteException");
			finishWithError("원스토어 서비스와 연결을 할 수 없습니다");
		}

		@Override
		public void onErrorSecurityException() {
			Log.e(TAG, "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
			showProgress(false);
			finishWithError("비정상 앱에서 결제가 요청되었습니다");
			LogUtil.logError(TAG, "不具备支付条件。" + "onErrorSecurityException");
		}

		@Override
		public void onErrorNeedUpdateException() {
			Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			showProgress(false);
			showInstallPrompt();
		}
	};

	PurchaseClient.QueryPurchaseListener queryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
		@Override
		public void onSuccess(List<PurchaseData> purchasedList, String type) {
			Log.d(TAG, "queryPurchasesAsync onSuccess, " + purchasedList.toString());
			showProgress(false);
			// The reported type must be the in-app type, matched ignoring case, or the activity
			// closes without buying.
			if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(type))
				handlePurchaseList(purchasedList);
			else {
				Log.e(TAG, "Don't find product");
				toastAndClose("Don't find product");
			}
		}

		@Override
		public void onError(IapResult result) {
			Log.e(TAG, "queryPurchasesAsync onError, " + result.toString());
			showProgress(false);
			finishWithError(result.getDescription());
		}

		@Override
		public void onErrorRemoteException() {
			Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
			showProgress(false);
			finishWithError("원스토어 서비스와 연결을 할 수 없습니다");
		}

		@Override
		public void onErrorSecurityException() {
			Log.e(TAG, "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
			showProgress(false);
			finishWithError("비정상 앱에서 결제가 요청되었습니다");
		}

		@Override
		public void onErrorNeedUpdateException() {
			Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			showProgress(false);
			showInstallPrompt();
		}
	};

	PurchaseClient.PurchaseFlowListener purchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
		@Override
		public void onSuccess(PurchaseData purchaseData) {
			Log.d(TAG, "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());

			// The order is cached under orderId before server verification, so a purchase whose
			// verification fails or is abandoned keeps its record until consumption.
			OrderCache.saveOrder("onestore", orderId, purchaseData.getSignature(), purchaseData.getPurchaseData(), purchaseData.getPurchaseId(), purchaseData.getOrderId());
			verifyPurchase(purchaseData, 3);
		}

		@Override
		public void onError(IapResult result) {
			Log.e(TAG, "launchPurchaseFlowAsync onError, " + result.toString());
			showProgress(false);
			finishWithError(result.getDescription());
		}

		@Override
		public void onErrorRemoteException() {
			Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
			showProgress(false);
			finishWithError("원스토어 서비스와 연결을 할 수 없습니다");
		}

		@Override
		public void onErrorSecurityException() {
			Log.e(TAG, "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
			showProgress(false);
			finishWithError("비정상 앱에서 결제가 요청되었습니다");
		}

		@Override
		public void onErrorNeedUpdateException() {
			Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			showProgress(false);
			showInstallPrompt();
		}
	};

	PurchaseClient.ConsumeListener consumeListener = new PurchaseClient.ConsumeListener() {
		@Override
		public void onSuccess(PurchaseData purchaseData) {
			Log.d(TAG, "consumeAsync onSuccess, " + purchaseData.toString());
			showProgress(false);

			// Removing only after consumption keeps the record through every failed verification
			// and retry.
			OrderCache.removeOrder(purchaseData.getDeveloperPayload());

			if (consumeThenBuy.get()) {
				// Cleared before buyProduct so the new purchase's own consume finishes with
				// RESULT_OK instead of buying once more.
				consumeThenBuy.set(false);

				buyProduct(productId);
			} else {
				LogUtil.showToast(PayOneActivity.this, getResources().getString(R.string.sdk_pay_error_success));
				finishWithResult(RESULT_OK, "支付成功，且游戏币发送成功");
			}
		}

		@Override
		public void onError(IapResult result) {
			Log.e(TAG, "consumeAsync onError, " + result.toString());
			showProgress(false);
			finishWithError(result.getDescription());
		}

		@Override
		public void onErrorRemoteException() {
			Log.e(TAG, "consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
			showProgress(false);
			finishWithError("원스토어 서비스와 연결을 할 수 없습니다");
		}

		@Override
		public void onErrorSecurityException() {
			Log.e(TAG, "consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
			showProgress(false);
			finishWithError("비정상 앱에서 결제가 요청되었습니다");
		}

		@Override
		public void onErrorNeedUpdateException() {
			Log.e(TAG, "consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			showProgress(false);
			showInstallPrompt();
		}
	};

	PurchaseClient.QueryProductsListener queryProductsListener = new PurchaseClient.QueryProductsListener() {
		@Override
		public void onSuccess(List<ProductDetail> productsList) {
			Log.d(TAG, "queryProductsAsync onSuccess, " + productsList.toString());
			// Success only hides progress; its errors end the activity like the other listeners.
			showProgress(false);
		}

		@Override
		public void onError(IapResult result) {
			Log.e(TAG, "queryProductsAsync onError, " + result.toString());
			showProgress(false);
			finishWithError(result.getDescription());
		}

		@Override
		public void onErrorRemoteException() {
			Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
			showProgress(false);
			finishWithError("원스토어 서비스와 연결을 할 수 없습니다");
		}

		@Override
		public void onErrorSecurityException() {
			Log.e(TAG, "queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다");
			showProgress(false);
			finishWithError("비정상 앱에서 결제가 요청되었습니다");
		}

		@Override
		public void onErrorNeedUpdateException() {
			Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			showProgress(false);
			showInstallPrompt();
		}
	};

	PurchaseClient.LoginFlowListener loginFlowListener = new PurchaseClient.LoginFlowListener() {
		@Override
		public void onSuccess() {
			Log.d(TAG, "launchLoginFlowAsync onSuccess");
			showProgress(false);
			// After login the flow restarts from the billing check, which then reloads purchases.
			checkBillingSupported();
		}

		@Override
		public void onError(IapResult result) {
			Log.e(TAG, "launchLoginFlowAsync onError, " + result.toString());
			showProgress(false);
			finishWithError(result.getDescription());
		}

		@Override
		public void onErrorRemoteException() {
			Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
			showProgress(false);
			finishWithError("원스토어 서비스와 연결을 할 수 없습니다");
		}

		@Override
		public void onErrorSecurityException() {
			Log.e(TAG, "launchLoginFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
			showProgress(false);
			finishWithError("비정상 앱에서 결제가 요청되었습니다");
		}

		@Override
		public void onErrorNeedUpdateException() {
			Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			showProgress(false);
			showInstallPrompt();
		}
	};

	/**
	 * Static with a weak reference so queued messages do not keep a finished activity from being
	 * collected; messages that arrive after it is gone are dropped.
	 */
	public static class ResultHandler extends Handler {

		private WeakReference<PayOneActivity> activityRef;
		public ResultHandler(PayOneActivity activity) { activityRef = new WeakReference<>(activity); }

		@Override
		public void handleMessage(Message msg) {
			PayOneActivity activity = this.activityRef.get();
			if (activity == null) {
				// Activity is gone
				return;
			}

			// what 3 opens the retry dialog with the purchase and flag from verifyPurchase, 2
			// finishes as a failure, 1 picks the result from the response code in arg1, and 103
			// only shows a toast.
			switch (msg.what) {
				case 103:
					LogUtil.showToast(activity, activity.getResources().getString(R.string.sdk_pay_error_success));
					break;

				case 3:
					activity.showProgress(false);
					activity.showRetryDialog((PurchaseData) msg.obj, msg.arg1);
					break;

				case 1:
					// arg1 1000000 or 1000002 gives RESULT_OK, 1000006 gives RESULT_FIRST_USER,
					// and any other value leaves the activity open.
					if (msg.arg1 == 1000000 || msg.arg1 == 1000002) {
						activity.finishWithResult(RESULT_OK, "订单验证成功，正在发钻中。。。");
					} else if (msg.arg1 == 1000006) {
						LogUtil.showToast(activity, activity.getResources().getString(R.string.sdk_pay_google_notice_4));
						activity.finishWithResult(RESULT_FIRST_USER, "商品交易订单Google验证未通过");
					}
					break;
				case 2:
					LogUtil.showToast(activity, activity.getResources().getString(R.string.sdk_pay_error_fail));
					activity.finishWithResult(RESULT_CANCELED, "支付失败");
					break;
			}
		}
	}

	/**
	 * The caller reads the outcome text from the "message" extra of the result intent.
	 */
	void finishWithResult(int resultCode, String message) {
		Intent intent = new Intent();
		intent.putExtra("message", message);
		setResult(resultCode, intent);
		close();
	}

	/**
	 * Sets RESULT_CANCELED with the message and also toasts it on the application context, which
	 * outlives this activity.
	 */
	void finishWithError(String message) {
		LogUtil.logError(TAG, "**** One Bill Error: " + message);
		finishWithResult(RESULT_CANCELED, message);
		toastAndClose(message);
	}

	void toastAndClose(String message) {
		LogUtil.showToast(getApplicationContext(), message);
		close();
	}

	/**
	 * Every finish in this class goes through here, with progress hidden first.
	 */
	void close() {
		showProgress(false);
		finish();
	}

}
