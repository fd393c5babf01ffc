/*
 * Store-neutral contract for in-app purchasing: buy a SKU, query owned purchases, peek at one and
 * consume it by token, look up product info, pass on activity results, and release resources in
 * onDestroy. The constructor ignores its argument.
 */
package com.obvalor.playvegas;

import android.content.Intent;

import java.util.HashMap;

public abstract class InAppPurchase
{
    public InAppPurchase(String token)
    {

    }

    abstract public boolean purchase(String sku);

    abstract public void query_purchased();

    abstract public String peek_purchased();

    abstract public void consume_purchased(String purchase_token);

    abstract public void onDestroy();

    abstract public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    abstract public HashMap<String, Object> product_info(String sku);
}
