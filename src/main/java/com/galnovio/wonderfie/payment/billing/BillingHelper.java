/*
 * Wraps the Play in-app billing AIDL service for one-time "inapp" items. startSetup must run
 * first, and its listener must be awaited, because it binds the service and fills the shared
 * service field. queryInventoryAsync, launchPurchaseFlow and consumeAsync all call through that
 * field; when it is not set, they catch the resulting exception and report RESPONSE_ERROR.
 * Inventory queries and consumes each run on a new thread and post their results to the
 * main-thread handler. A purchase runs as an activity for result, and the host must pass that
 * result to handleActivityResult.
 */
package com.galnovio.wonderfie.payment.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.galnovio.wonderfie.log.Logger;

import java.util.ArrayList;

/**
 * In-app billing (API 3) over the Play billing service: binds the service, lists owned items,
 * starts a purchase and consumes it. Listeners are called on the main thread. Without a billing
 * service on the device, setup finishes with a failure and nothing can be bought.
 */
public class BillingHelper {

    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;
    /**
     * The fallback code used when the service throws, gives no RESPONSE_CODE, or reports success
     * with nothing usable.
     */
    private static final int RESPONSE_ERROR = 6;
    /**
     * Reported when binding fails or the bound binder is null.
     */
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private final Context context;
    /**
     * The app's public key from the developer console. Purchases are checked by their developer
     * payload (BillingFlow.verifyPurchase) and by the server's StoragePayment call.
     */
    private final String publicKey;
    /**
     * Bound to the main looper, so results from background threads reach their listeners on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Null until onServiceConnected runs, and set back to null on disconnect.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Together with purchaseListener, this marks the one pending purchase; a null listener means
     * no purchase is pending.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void log(String message) {
        if (debugLogging) Logger.debug(getClass(), message);
    }

    public void startSetup(final SetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Guards against a null binder before asInterface is called.
                service = binder == null ? null : IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // isBillingSupported returns 0 when inapp items are supported; any other code
                    // is passed on as a failed setup.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onSetupFinished(new BillingResult(response, response == 0 ? "Setup successful." : "In-app billing not supported."));
                } catch (Exception e) {
                    listener.onSetupFinished(new BillingResult(RESPONSE_ERROR, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            log("bindService failed: " + e);
        }
        // When bindService returns false or throws, the listener is told at once; when binding
        // succeeds, the listener fires later from onServiceConnected.
        if (!bound) {
            serviceConnection = null;
            listener.onSetupFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void queryInventoryAsync(final QueryInventoryListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                BillingResult result;
                try {
                    String continueToken = null;
                    int response;
                    do {
                        // Owned items come in pages: the first call passes a null token, and each
                        // later call passes the token the previous page returned.
                        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                        response = owned.getInt("RESPONSE_CODE", RESPONSE_ERROR);
                        // A non-zero code ends paging and is reported as the result; purchases
                        // from earlier pages stay in the inventory.
                        if (response != 0) break;
                        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        for (int i = 0; dataList != null && i < dataList.size(); i++) {
                            // A missing signature list, or one shorter than the data list, gives
                            // "" for those entries instead of throwing.
                            String signature = signatureList != null && i < signatureList.size() ? signatureList.get(i) : "";
                            inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signature));
                        }
                        continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (continueToken != null && continueToken.length() > 0);
                    result = new BillingResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (Exception e) {
                    result = new BillingResult(RESPONSE_ERROR, "Error refreshing inventory: " + e);
                }
                final BillingResult finalResult = result;
                // The inventory is posted even after an error, so it can be empty or only partly
                // filled.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) {
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE", RESPONSE_ERROR);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (response != 0 || pendingIntent == null) {
                // A 0 response with no BUY_INTENT is reported as RESPONSE_ERROR, so the listener
                // never sees success without a purchase.
                listener.onPurchaseFinished(new BillingResult(response == 0 ? RESPONSE_ERROR : response, "Unable to buy item."), null);
                return;
            }
            // Saved only after a usable buy intent is obtained, so a failed launch leaves no
            // pending listener.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The result arrives in the activity's onActivityResult, which must forward it to
            // handleActivityResult with the same requestCode.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_ERROR, "Failed to send intent: " + e), null);
        }
    }

    /**
     * Returns true when the result belonged to the purchase flow, which then gets its listener
     * called.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is cleared before it is called, so it fires once; a repeated result with
        // the same code then returns false.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (data == null || resultCode != Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_ERROR, "Purchase canceled or failed."), null);
            return true;
        }
        // A missing RESPONSE_CODE defaults to 0, so success then depends on INAPP_PURCHASE_DATA
        // being present.
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (response != 0 || purchaseData == null) {
            listener.onPurchaseFinished(new BillingResult(response == 0 ? RESPONSE_ERROR : response, "Purchase failed."), null);
            return true;
        }
        try {
            // An exception while building the Purchase from the returned data is reported as a
            // parse failure with no purchase.
            listener.onPurchaseFinished(new BillingResult(0, "Success"), new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
        } catch (Exception e) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_ERROR, "Failed to parse purchase data."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                try {
                    // The purchase is consumed by its token; a response of 0 is success, and any
                    // other code is reported with the sku.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new BillingResult(response, response == 0 ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    result = new BillingResult(RESPONSE_ERROR, "Error consuming sku " + purchase.getSku());
                }
                final BillingResult finalResult = result;
                // Posted to the main thread like the inventory result; the purchase itself is
                // passed back in both the success and the failure case.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }
}
