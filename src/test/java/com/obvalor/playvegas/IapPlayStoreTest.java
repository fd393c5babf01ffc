/*
 * Tests the Play Store purchase path end to end. A PlayStoreBillingService stub is bound as the
 * store's billing service, and create_in_app_purchase gets the public half of an RSA pair made for
 * each test. Signed purchases come back as activity results or as owned items. Results are checked
 * as the Unity messages recorded by Host, and awaitUnity waits for those sent from worker threads.
 */
package com.obvalor.playvegas;

import static com.obvalor.playvegas.Host.awaitUnity;
import static com.obvalor.playvegas.Host.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IapPlayStoreTest
{
    /**
     * The SKU details the stub returns for "gems".
     */
    private static final String GEMS = "{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"Gems\"}";
    /**
     * The purchase JSON; its token "token-1" is what consumePurchase accepts.
     */
    private static final String PURCHASE = "{\"productId\":\"gems\",\"purchaseToken\":\"token-1\"}";

    private ActivityController<CoreActivity> controller;
    private KeyPair keys;

    /** A store that pays, made by the tests alone: it owns what a test signs into it. */
    static class PayingStore extends PlayStoreBillingService
    {
        /**
         * Parallel lists: the signature at each index belongs to the purchase data at the same
         * index.
         */
        final ArrayList<String> data = new ArrayList<String>();
        final ArrayList<String> signatures = new ArrayList<String>();

        PayingStore() throws JSONException
        {
            super(GEMS);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            Bundle answer = response(RESULT_OK);
            // An empty pending intent; the purchase result is delivered later by buyResult
            // instead.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            Bundle answer = response(RESULT_OK);
            // Copies, so a later change to the lists does not alter a bundle already returned.
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(data));
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            // Only token-1 can be consumed, and only while PURCHASE is owned; anything else
            // answers item not owned.
            int index = data.indexOf(PURCHASE);
            if (!purchaseToken.equals("token-1") || index < 0)
            {
                return RESULT_ITEM_NOT_OWNED;
            }
            data.remove(index);
            signatures.remove(index);
            return RESULT_OK;
        }
    }

    @Before
    public void launch() throws Exception
    {
        controller = Robolectric.buildActivity(CoreActivity.class).setup();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 1024-bit pair in each test, so only signatures made in that test verify.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    private InAppPurchase connect(PlayStoreBillingService store)
    {
        // With no store registered, the bind fails and setup reports billing unavailable.
        if (store != null)
        {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName("com.android.vending", "InAppBillingService"), store);
        }
        InAppPurchase iap = controller.get().create_in_app_purchase(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // Running the looper delivers onServiceConnected, so setup has finished before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return iap;
    }

    private String sign(String data) throws Exception
    {
        // The same algorithm and Base64 encoding that IabHelper.verify checks against.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private void buyResult(String data, String signature)
    {
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        // The result is taken only if 10001 matches the request code the purchase flow was
        // launched with.
        shadowOf(controller.get()).callOnActivityResult(10001, Activity.RESULT_OK, result);
    }

    @Test
    public void unpaidStoreGivesDetailsButNoPurchase() throws Exception
    {
        InAppPurchase iap = connect(new PlayStoreBillingService(GEMS));

        // The plain stub answers details for its one SKU and nothing for any other.
        assertEquals("$0.99", iap.product_info("gems").get("price"));
        assertNull(iap.product_info("unknown"));

        iap.purchase("gems");
        iap.query_purchased();
        // The plain stub refuses the buy with its RESULT_ERROR, and the query reports 0.
        assertEquals(Arrays.asList("AndroidPlugin.OnPaymentFailed(" + PlayStoreBillingService.RESULT_ERROR + ")",
                "AndroidPlugin.OnPaymentQueued(0)"), awaitUnity(2));
    }

    @Test
    public void paidPurchaseIsQueuedPeekedAndConsumed() throws Exception
    {
        PayingStore store = new PayingStore();
        InAppPurchase iap = connect(store);

        assertTrue(iap.purchase("gems"));
        String signature = sign(PURCHASE);
        store.data.add(PURCHASE);
        store.signatures.add(signature);
        buyResult(PURCHASE, signature);
        // Finishing the purchase sends no Unity message.
        assertTrue(unity().isEmpty());

        iap.query_purchased();
        awaitUnity(1);
        iap.query_purchased();
        // The second query reports the same as the first, and peek returns the purchase JSON
        // together with its signature.
        assertEquals(Arrays.asList("AndroidPlugin.OnPaymentQueued(1)", "AndroidPlugin.OnPaymentQueued(1)"), awaitUnity(2));
        assertEquals("{\"Purchase\":" + PURCHASE + ",\"Signature\":\"" + signature + "\"}", iap.peek_purchased());

        iap.consume_purchased("token-1");
        // Consuming runs on a worker thread, so the test waits until the purchase is no longer
        // peekable and the store's list is empty.
        Host.idleUntil(() -> iap.peek_purchased() == null);
        assertNull(iap.peek_purchased());
        assertTrue(store.data.isEmpty());
    }

    @Test
    public void badSignatureIsRefused() throws Exception
    {
        PayingStore store = new PayingStore();
        InAppPurchase iap = connect(store);

        iap.purchase("gems");
        // The signature covers different JSON, so the bought result fails verification with -1003.
        buyResult(PURCHASE, sign("{\"productId\":\"other\",\"purchaseToken\":\"token-1\"}"));
        store.data.add(PURCHASE);
        // An owned entry whose signature does not verify makes the query report -3, and nothing
        // becomes peekable.
        store.signatures.add("bm90IGEgc2lnbmF0dXJl");
        iap.query_purchased();
        assertEquals(Arrays.asList("AndroidPlugin.OnPaymentFailed(-1003)", "AndroidPlugin.OnPaymentQueued(-3)"), awaitUnity(2));
        assertNull(iap.peek_purchased());
    }

    @Test
    public void queryDuringPurchaseAndAfterDestroy() throws Exception
    {
        InAppPurchase iap = connect(new PayingStore());

        assertTrue(iap.purchase("gems"));
        // The purchase flow still holds the operation slot, so the query reports -1.
        iap.query_purchased();
        assertEquals(Collections.singletonList("AndroidPlugin.OnPaymentQueued(-1)"), awaitUnity(1));

        controller.pause().stop().destroy();
        // After the activity is destroyed, a query reports -2.
        iap.query_purchased();
        assertEquals("AndroidPlugin.OnPaymentQueued(-2)", awaitUnity(2).get(1));
    }

    @Test
    public void noBillingServiceFailsSetup() throws Exception
    {
        InAppPurchase iap = connect(null);

        // Without a billing service the purchase returns false and reports 2, the query reports -3
        // and product_info gives null.
        assertFalse(iap.purchase("gems"));
        iap.query_purchased();
        assertEquals(Arrays.asList("AndroidPlugin.OnPaymentFailed(2)", "AndroidPlugin.OnPaymentQueued(-3)"), awaitUnity(2));
        assertNull(iap.product_info("gems"));
    }
}
