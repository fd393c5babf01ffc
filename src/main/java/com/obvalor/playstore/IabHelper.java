/*
 * Talks to the Play Store billing service over a bound binder. startSetup binds the service and
 * checks that billing is supported; product_info then reads one SKU's details on the calling
 * thread. launchPurchaseFlow and handleActivityResult run a purchase across the store's activity,
 * while queryInventoryAsync and consumeAsync each run on a new thread and post their listener to
 * the main thread. mSetupDone gates every operation except dispose, and mAsyncOperation, claimed
 * and released under the object's lock, lets one purchase, query or consume run at a time; a
 * purchase holds it from launch until its activity result. Every purchase the store returns must
 * pass the RSA check in verifiedPurchase before it is parsed.
 */
package com.obvalor.playstore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.obvalor.playvegas.Helper;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Play Store in-app billing (API 3) through the store's billing service. A purchase is accepted
 * only when its signature (SHA1withRSA over the purchase JSON) verifies against the public key
 * given to the constructor. The async operations run on a worker thread and call their listener
 * on the main thread; one operation runs at a time.
 */
public class IabHelper {
    // Response codes of the billing service.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also used when the bind brings a null binder or bindService fails, not only when the store
     * itself returns it.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own error codes.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Kept negative so they stay apart from the store's codes; IabResult counts any non-zero code
     * as a failure.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Reported both when setup has not succeeded and when another operation holds the slot.
     */
    public static final int IABHELPER_NOT_READY = -1007;

    private static final int API_VERSION = 3;
    /**
     * Every call here passes this type, so subscriptions are never queried or bought.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The application context, so the binding and the package name do not depend on any one
     * activity's life.
     */
    Context mContext;
    /**
     * Base64 of the X.509-encoded RSA public key, decoded again in each verify, so a bad key shows
     * up as failed verification rather than in the constructor.
     */
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * True only after isBillingSupported answered OK; cleared on disconnect and by dispose.
     */
    boolean mSetupDone = false;
    /**
     * Name of the operation holding the slot, or null when idle; read and written only inside the
     * synchronized startOperation and endOperation.
     */
    String mAsyncOperation = null;
    /**
     * Null until the service connects, and again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Request code of the last launched purchase flow; a result matches only while
     * mPurchaseListener is also set.
     */
    int mRequestCode;
    /**
     * Non-null exactly while a purchase flow waits for its activity result.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so a posted listener call runs on the main thread whichever thread
     * posts it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the store's billing service. A bind that fails or brings no service, or a store that
     * does not support billing, ends setup with a failed result.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The system calls these callbacks on the main thread, some time after bindService has
        // returned.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A null binder gives a null interface, which the next step treats as billing
                // unavailable.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // The flag is set before the listener runs, so the listener can start an
                    // operation at once.
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Billing is not available.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished. " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later operations fail as not set up until the service connects again; if the
                // system reconnects, onServiceConnected runs again and calls the setup listener a
                // second time.
                mService = null;
                mSetupDone = false;
            }
        };

        // The package is named explicitly because newer Android versions refuse to bind a service
        // from an implicit intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // When no such service can be bound, the listener runs at once on this thread instead of
        // from the connection. The connection is dropped so that dispose does not try to unbind
        // it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * After this, every operation fails as not set up. A pending purchase result is no longer
     * claimed, because handleActivityResult needs mPurchaseListener.
     */
    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * The store's details of one SKU as a map, or null when the store has none.
     */
    public HashMap<String, Object> product_info(String sku) {
        // Not being set up gives null just as an unknown SKU does, so callers cannot tell the two
        // apart.
        if (!mSetupDone) {
            return null;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Collections.singletonList(sku)));
        try {
            // A blocking binder call on the caller's thread; it does not claim the operation slot,
            // so it may run while another operation is under way.
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            // A non-OK code, a missing list or an empty list all end in null; otherwise only the
            // first entry is read.
            if (getResponseCode(details) == BILLING_RESPONSE_RESULT_OK && list != null && !list.isEmpty()) {
                // Turns the JSON text into nested maps and lists; malformed JSON gives null.
                return Helper.jsonStringToHashMap(list.get(0));
            }
        } catch (RemoteException e) {
            logDebug("RemoteException while querying SKU details: " + e);
        }
        return null;
    }

    /**
     * Starts the store's buy intent; the result comes back through handleActivityResult. Throws
     * IllegalStateException when setup has not succeeded or another operation is under way.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // Claims the slot and keeps it past this method; only handleActivityResult or a
            // failure below releases it.
            startOperation("launchPurchaseFlow");
        } catch (IabException e) {
            // Made unchecked, so a caller that skipped setup or overlaps an operation gets an
            // exception rather than a listener call.
            throw new IllegalStateException(e.getMessage());
        }

        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the activity starts, because its result can only be matched
                // against them.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The flow continues in the activity's onActivityResult, which must hand the
                // result to handleActivityResult; returning here keeps the slot held.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Each failure path releases the listener and the slot, then reports on the caller's
        // thread with no purchase.
        mPurchaseListener = null;
        endOperation();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Finishes the purchase flow with the store's activity result. Returns false for a result
     * that is not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // With no flow pending, every result is refused whatever its code; false lets the activity
        // pass the result on.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared and released before the listener runs, so the listener may start another
        // operation; a second delivery of the same result is then refused.
        mPurchaseListener = null;
        endOperation();

        // Missing intent data counts as a bad response, and so does a missing or non-numeric
        // RESPONSE_CODE extra through getResponseCode.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        IabResult result;
        Purchase purchase = null;
        // Both the activity result and the store code must be OK. For example, RESULT_OK with code
        // 0 but a signature made over other JSON yields -1003 and a null purchase.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (IabException e) {
                result = e.getResult();
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase finished. " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Queries the purchases the user owns; an error reaches the listener as a failed result.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Created before the thread starts and filled on it; posting through the handler makes it
        // visible on the main thread. The listener gets it even on failure, possibly part filled:
        // if the second of three purchases fails verification, it holds the first and the result
        // is -1003.
        final Inventory inventory = new Inventory();
        runAsync("queryInventory", new AsyncWork() {
            public IabResult run() throws IabException {
                Bundle owned;
                try {
                    // A null continuation token asks for the first page of owned items.
                    owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                } catch (RemoteException e) {
                    throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
                }
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists pair up by index, so both must exist and have the same length.
                if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < dataList.size(); ++i) {
                    // Any entry that fails verification or parsing ends the whole query with that
                    // entry's code.
                    inventory.mPurchases.add(verifiedPurchase(dataList.get(i), signatureList.get(i)));
                }
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            }

            public void finished(IabResult result) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        runAsync("consume", new AsyncWork() {
            public IabResult run() throws IabException {
                try {
                    // The store's code becomes the result unchanged, so an item the user does not
                    // own gives a failed result, not an exception.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume." : "Error consuming purchase.");
                } catch (RemoteException e) {
                    throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.", e);
                }
            }

            public void finished(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * run executes on the worker thread while holding the slot; finished executes on the main
     * thread with run's result or the failure's result.
     */
    private interface AsyncWork {
        IabResult run() throws IabException;

        void finished(IabResult result);
    }

    /**
     * Each call starts a new thread and claims the slot on it, so not-set-up and busy errors reach
     * the listener later instead of being thrown here, unlike in launchPurchaseFlow.
     */
    private void runAsync(final String operation, final AsyncWork work) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    startOperation(operation);
                    // Nested so that endOperation runs only after startOperation succeeded; a
                    // failed claim must not release a slot that another operation holds.
                    try {
                        result = work.run();
                    } finally {
                        endOperation();
                    }
                } catch (IabException e) {
                    result = e.getResult();
                }
                logDebug(operation + " finished. " + result);
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        work.finished(finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Synchronized so the check and the claim happen together and two threads cannot both take the
     * slot. The setup check comes first, so after dispose the error says not set up even while an
     * operation is busy.
     */
    private synchronized void startOperation(String operation) throws IabException {
        if (!mSetupDone) {
            throw new IabException(IABHELPER_NOT_READY, "IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (mAsyncOperation != null) {
            throw new IabException(IABHELPER_NOT_READY, "Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void endOperation() {
        mAsyncOperation = null;
    }

    /**
     * Verifies before parsing, so unverified JSON never becomes a Purchase; verified JSON without
     * a purchaseToken gives -1002.
     */
    private Purchase verifiedPurchase(String purchaseData, String signature) throws IabException {
        if (!verify(purchaseData, signature)) {
            throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        }
        try {
            return new Purchase(purchaseData, signature);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.", e);
        }
    }

    private boolean verify(String purchaseData, String signature) {
        try {
            byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            // The signature covers the UTF-8 bytes of the JSON exactly as received, so
            // re-serialised JSON would not verify.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A missing or malformed key, purchase or signature never verifies.
            logDebug("Signature not verified: " + e);
            return false;
        }
    }

    private static int getResponseCode(Bundle bundle) {
        // Accepts any Number, so an Integer or a Long code both work; a null bundle, an absent
        // code or any other type gives -1002. For example, an int extra of 0 reads as OK.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
