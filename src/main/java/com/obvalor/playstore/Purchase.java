package com.obvalor.playstore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: the store's purchase JSON, its signature and its purchase token.
 */
public class Purchase {
    String mOriginalJson;
    String mSignature;
    String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mToken = new JSONObject(jsonPurchaseInfo).getString("purchaseToken");
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getToken() { return mToken; }
}
