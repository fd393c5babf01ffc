/*
 * Google Play implementation of InAppPurchase, built on IabHelper, that reports results to Unity
 * through CoreActivity.UnitySendMessage. The constructor starts setup asynchronously, and only a
 * successful setup creates _payment_list, the queue of owned purchases not yet consumed.
 * query_purchased merges Play's inventory into that queue and reports its size as OnPaymentQueued.
 * peek_purchased hands out the head entry as JSON, and consume_purchased consumes an entry by
 * token, after which the consume listener removes it. onDestroy disposes the helper and sets it to
 * null, and every entry point checks for that.
 */
package com.obvalor.playvegas;

import android.content.Intent;

import com.obvalor.playstore.IabHelper;
import com.obvalor.playstore.IabResult;
import com.obvalor.playstore.Inventory;
import com.obvalor.playstore.Purchase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class IapPlayStore extends InAppPurchase
{
    /**
     * Null after onDestroy. Each method tests it before use.
     */
    IabHelper _iab_helper;
    /**
     * Purchases fetched from inventory and waiting to be consumed, unique by purchase token. Null
     * until setup succeeds.
     */
    List<Purchase> _payment_list;
    boolean _is_purchasing_now;

    public IapPlayStore(String publicKey)
    {
        super(publicKey);

        _iab_helper = null;
        _is_purchasing_now = false;

        // CoreActivity.instance must be set before construction, because it supplies the Activity
        // and the debug flag.
        _iab_helper = new IabHelper(CoreActivity.instance, publicKey);
        _iab_helper.enableDebugLogging(CoreActivity.instance.isDebug);
        _iab_helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                // On failure _payment_list stays null, so peek_purchased returns null and
                // consume_purchased only logs.
                if (!result.isSuccess())
                {
                    CoreActivity.instance._Log("PlayStore init payment fail : " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (_iab_helper == null)
                {
                    return;
                }
                _payment_list = new LinkedList<Purchase>();

                CoreActivity.instance._Log("PlayStore init payment successful.");
            }
        });
    }

    @Override
    public void onDestroy()
    {
        if (_iab_helper != null)
        {
            _iab_helper.dispose();
            _iab_helper = null;
        }
    }

    /**
     * Returns true only when the helper exists and claims the result as its own. Results that
     * IabHelper does not claim, and any result after disposal, give false.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(_iab_helper != null)
        {
            if (!_iab_helper.handleActivityResult(requestCode, resultCode, data))
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    @Override
    public HashMap<String, Object> product_info(String sku)
    {
        if(_iab_helper != null)
        {
            return _iab_helper.product_info(sku);
        }
        return null;
    }

    /**
     * Returns true once the purchase flow is launched; the outcome arrives later through
     * _purchase_finished_listener. A launch error sends OnPaymentFailed with code 2 and returns
     * false. 10001 is the request code that comes back through handleActivityResult.
     */
    @Override
    public boolean purchase(String sku)
    {
        if(_iab_helper != null)
        {
            // While this flag is set, inventory queries report -1. The purchase-finished listener
            // or a failed launch clears it.
            _is_purchasing_now = true;
            try
            {
                _iab_helper.launchPurchaseFlow(CoreActivity.instance, sku, 10001, _purchase_finished_listener, null);
            }
            catch (IllegalStateException e)
            {
                _is_purchasing_now = false;
                CoreActivity.instance.UnitySendMessage("OnPaymentFailed", "2");
                return false;
            }
            catch (NullPointerException e)
            {
                _is_purchasing_now = false;
                CoreActivity.instance.UnitySendMessage("OnPaymentFailed", "2");
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void query_purchased()
    {
        if(_iab_helper == null)
        {
            CoreActivity.instance._Log("PlayStore Query inventory failed. iab helper is null");
            CoreActivity.instance.UnitySendMessage("OnPaymentQueued", "-2");
            return;
        }
        _iab_helper.queryInventoryAsync(_got_inventory_listener);
    }

    @Override
    public String peek_purchased()
    {
        if(_payment_list == null ||_payment_list.isEmpty())
        {
            return null;
        }

        return "{\"Purchase\":" + _payment_list.get(0).getOriginalJson() + ",\"Signature\":\"" + _payment_list.get(0).getSignature() + "\"}";
    }

    @Override
    public void consume_purchased(String purchase_token)
    {
        if(_payment_list == null || _payment_list.isEmpty())
        {
            CoreActivity.instance._Log("IapPlayStore::consume_purchased : payment_list is null or empty.");
            return;
        }

        CoreActivity.instance._Log("IapPlayStore::consume_purchased : purchase key = " + purchase_token);
        // Linear search by token. purchase keeps the last entry visited, so found, not purchase !=
        // null, decides whether a match exists.
        boolean found = false;
        Purchase purchase = null;
        for (int i = 0; i < _payment_list.size(); ++i)
        {
            purchase = _payment_list.get(i);
            CoreActivity.instance._Log("IapPlayStore::consume_purchased : compare : " + purchase.getToken());
            
            if(purchase.getToken().equals(purchase_token))
            {
                found = true;
                break;
            }
        }
    
        if(found == true && purchase != null)
        {
            // The entry is removed from _payment_list only in _consume_finished_listener.
            _iab_helper.consumeAsync(purchase, _consume_finished_listener);
        }
        else
        {
            CoreActivity.instance._Log("IapPlayStore::consume_purchased : not found ");
        }
    }

    /**
     * Reports only failures to Unity, as OnPaymentFailed with the IabResult response code. A
     * successful purchase is not added to _payment_list here; a later query_purchased picks it up.
     */
    IabHelper.OnIabPurchaseFinishedListener _purchase_finished_listener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            CoreActivity.instance._Log("Purchase finished: " + result + ", purchase: " + purchase);

            if (_iab_helper == null || result.isFailure())
            {
                CoreActivity.instance.UnitySendMessage("OnPaymentFailed", result.getResponse() + "");
            }
            // Cleared on success and on failure, so inventory queries stop reporting -1.
            _is_purchasing_now = false;
        }
    };
    
    /**
     * Sends OnPaymentQueued with -1 while a purchase is in progress, -2 after disposal, -3 when
     * the query failed, and otherwise the number of queued purchases.
     */
    IabHelper.QueryInventoryFinishedListener _got_inventory_listener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            CoreActivity.instance._Log("PlayStore Query inventory finished.");

            if(_is_purchasing_now == true)
            {
                CoreActivity.instance.UnitySendMessage("OnPaymentQueued", "-1");
                return;
            }
            if(_iab_helper == null)
            {
                CoreActivity.instance.UnitySendMessage("OnPaymentQueued", "-2");
                return;
            }
            if(result.isFailure())
            {
                CoreActivity.instance._Log("Failed to query inventory: " + result);
                CoreActivity.instance.UnitySendMessage("OnPaymentQueued", "-3");
                return;
            }
            
            // Merges by token: a purchase is appended only when its token is not already queued,
            // so repeated queries add no duplicates. For example, queued {A} plus inventory {A, B}
            // gives {A, B} and reports 2.
            List<Purchase> list_purchase = inventory.getAllPurchases();
            if (list_purchase != null && !list_purchase.isEmpty())
            {
                for (int i = 0; i < list_purchase.size(); ++i)
                {
                    Purchase item = list_purchase.get(i);
                    boolean is_new_item = true;
    
                    // 검색된 purchase token이 이전에 등록된 목표가 아니면
                    if (_payment_list != null && _payment_list.size() > 0)
                    {
                        for (int j = 0; j < _payment_list.size(); j++)
                        {
                            Purchase registered_item = _payment_list.get(j);
                
                            if (registered_item.getToken().equals(item.getToken()))
                            {
                                is_new_item = false;
                                break;
                            }
                        }
                    }

                    if (is_new_item == true)
                    {
                        _payment_list.add(item);
                    }
                }
                list_purchase.clear();
            }

            CoreActivity.instance._Log("PlayStore Query inventory was successful.");
            
            CoreActivity.instance.UnitySendMessage("OnPaymentQueued", _payment_list.size() + "");
        }
    };
    
    /**
     * Removes the first queued entry equal to the consumed purchase, whether or not the result was
     * a success.
     */
    IabHelper.OnConsumeFinishedListener _consume_finished_listener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            CoreActivity.instance._Log("Consumption finished. Purchase: " + purchase + ", result: " + result);
    
            for (int i = 0; i < _payment_list.size(); ++i)
            {
                if (purchase.equals(_payment_list.get(i)))
                {
                    _payment_list.remove(i);
                    break;
                }
            }
        }
    };
}
