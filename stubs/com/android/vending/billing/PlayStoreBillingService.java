// Stand-in for the Play Store's billing service, a store where nothing is ever paid: billing is
// supported; SKU details come only from the catalogue it is made with; a buy request answers
// RESULT_ERROR, so no purchase goes through; nobody owns a purchase, so a consume is refused.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, String> catalogue = new HashMap<String, String>();

    /** Each entry is one product's details JSON, holding its "productId". */
    public PlayStoreBillingService(String... skuDetails) throws JSONException
    {
        for (String details : skuDetails)
        {
            catalogue.put(new JSONObject(details).getString("productId"), details);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            if (catalogue.containsKey(sku))
            {
                details.add(catalogue.get(sku));
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        return response(RESULT_ERROR);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return RESULT_ITEM_NOT_OWNED;
    }

    protected static Bundle response(int code)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
