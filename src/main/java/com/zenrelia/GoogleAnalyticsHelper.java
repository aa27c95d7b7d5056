/*
 * Sends Google Analytics events, purchase transactions and screen views for a Unity Android app
 * through one lazily created static tracker. The tracker is built only when initialize is called
 * with a non-null tracking id while UnityPlayer.currentActivity is set. Each send method calls
 * init with null, so until that has happened it returns without sending anything. Once created,
 * the tracker is reused by every later call, and any further tracking id passed in is ignored.
 */
package com.zenrelia;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.unity3d.player.UnityPlayer;

public class GoogleAnalyticsHelper
{
    /**
     * Fixed currency code attached to every transaction, whatever value is passed in.
     */
    private static final String CURRENCYCODE = "EUR";
    /**
     * Shared by all methods and stays null until init succeeds.
     */
    private static Tracker tracker = null;

    /**
     * Returns true when a tracker already exists or was just built, and false only when none
     * exists and either the id or the current activity is null.
     */
    private static boolean init(String trackingId)
    {
        if (tracker == null)
        {
            if (trackingId != null && UnityPlayer.currentActivity != null)
            {
                GoogleAnalytics ga = GoogleAnalytics.getInstance(UnityPlayer.currentActivity);
                tracker = ga.newTracker(trackingId);
                // Turns on automatic reporting of uncaught exceptions and limits SDK logging to
                // warnings and above.
                tracker.enableExceptionReporting(true);
                ga.getLogger().setLogLevel(Logger.LogLevel.WARNING);
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    public static void initialize(String trackingId)
    {
        init(trackingId);
    }

    public static void sendEvent(String category, String action, String label, long value)
    {
        // Passing null means this call can never create the tracker; it only checks that one
        // exists.
        if (init(null))
        {
            tracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(value).build());
        }
    }

    public static void sendPurchase(String id, String productId, String productTitle, String productType, double priceInDollars)
    {
        if (init(null))
        {
            // Revenue and the single product's price are the same value, with tax and shipping
            // fixed at zero, so 4.99 gives a one-item transaction totalling 4.99.
            tracker.send(new HitBuilders.TransactionBuilder()
                    .setTransactionId(id) // (String) Transaction ID
                    .setRevenue(priceInDollars) // (Double) Total revenue.
                    .setCurrencyCode(CURRENCYCODE)   // (String) A three-letter ISO 4217 currency code indicating the local currency of the transaction.
                    .setAffiliation("In-App Store")
                    .setTax(0) // (Double) Total tax.
                    .setShipping(0) // (Double) Total shipping.
                    .addProduct(new Product()
                            .setId(productId)                         // (String) Product ID
                            .setName(productTitle)                    // (String) Product Title
                            .setCategory(productType)                 // (String) Product category
                            .setPrice(priceInDollars))                // (Double) Product price
                    .build());
        }
    }

    public static void sendView(String screen)
    {
        if (init(null))
        {
            // The screen name is set on the shared tracker, so it also applies to later hits until
            // another sendView changes it.
            tracker.setScreenName(screen);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }
}
