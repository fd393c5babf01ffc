package com.obvalor.playstore;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that the store says this user owns.
 */
public class Inventory {
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    /** The list itself, which the caller may clear. */
    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
