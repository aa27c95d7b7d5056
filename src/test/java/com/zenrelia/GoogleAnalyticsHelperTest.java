/*
 * Checks which hits GoogleAnalyticsHelper makes the analytics SDK send, by reading the SDK's
 * verbose GAv4 log lines under Robolectric. Each test gets a fresh start in setUp: the helper's
 * static tracker is reset and UnityPlayer gets a new activity. The test then calls the helper and
 * waits in hit() for a logged hit carrying the expected parameters; since the SDK delivers
 * asynchronously, hit() polls. Further tests check that calls without a usable tracker are dropped
 * and that a second initialize keeps the first id.
 */
package com.zenrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsHelperTest
{
    private static final String ID = "UA-1-1";

    @Before
    public void setUp()
    {
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        // The tracker is a static that outlives each test in the sandbox; every test starts without one.
        ReflectionHelpers.setStaticField(GoogleAnalyticsHelper.class, "tracker", null);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Waits for the hit that the SDK logs with every given field, e.g. "t=event", and returns its line. */
    private static String hit(String... fields) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
            {
                // The appended comma lets the last field match the same " field," pattern as the
                // others, so "ev=3" cannot match a line ending in "ev=30".
                String line = item.msg + ",";
                boolean all = line.startsWith("Hit delivery requested:");
                for (String field : fields)
                {
                    // The leading space anchors the field name too, so "id=gold.100" would not be
                    // found inside "pr1id=gold.100".
                    all &= line.contains(" " + field + ",");
                }
                if (all)
                {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        // Reached after 200 waits of 50 ms, about ten seconds; fail throws, so the return below
        // only satisfies the compiler.
        fail("no hit with " + String.join(", ", fields));
        return null;
    }

    @Test
    public void sendEventSendsAnEventHit() throws Exception
    {
        GoogleAnalyticsHelper.initialize(ID);
        // initialize is expected to set the SDK's own logger to WARNING.
        assertEquals(Logger.LogLevel.WARNING, GoogleAnalytics.getInstance(UnityPlayer.currentActivity).getLogger().getLogLevel());
        GoogleAnalyticsHelper.sendEvent("Level", "Won", "Forest", 3);
        hit("t=event", "tid=" + ID, "ec=Level", "ea=Won", "el=Forest", "ev=3");
    }

    @Test
    public void sendPurchaseSendsATransactionWithOneProduct() throws Exception
    {
        GoogleAnalyticsHelper.initialize(ID);
        GoogleAnalyticsHelper.sendPurchase("T7", "gold.100", "100 Gold", "coins", 1.99);
        // The helper is expected to fill in the rest: the price 1.99 becomes both the revenue and
        // product 1's price, with currency EUR, affiliation In-App Store and zero tax and
        // shipping.
        hit("t=transaction", "tid=" + ID, "ti=T7", "tr=1.99", "cu=EUR", "ta=In-App Store", "tt=0.0", "ts=0.0",
                "pr1id=gold.100", "pr1nm=100 Gold", "pr1ca=coins", "pr1pr=1.99");
    }

    @Test
    public void sendViewSendsAScreenViewThatLaterHitsCarry() throws Exception
    {
        GoogleAnalyticsHelper.initialize(ID);
        GoogleAnalyticsHelper.sendView("Shop");
        hit("t=screenview", "tid=" + ID, "cd=Shop");
        GoogleAnalyticsHelper.sendEvent("Shop", "Opened", "Later", 1);
        // The screen name set by sendView is expected on this later event too, so the tracker must
        // keep it between hits.
        hit("t=event", "el=Later", "cd=Shop");
    }

    @Test
    public void hitsWithoutATrackerAreDropped() throws Exception
    {
        // None of the four calls below may send anything: an event before any initialize, a view
        // after initializing with a null id, and a purchase after initializing while no activity
        // was set.
        GoogleAnalyticsHelper.sendEvent("Dropped", "BeforeInitialize", "x", 0);
        GoogleAnalyticsHelper.initialize(null);
        GoogleAnalyticsHelper.sendView("DroppedView");
        Activity activity = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity = null;
        GoogleAnalyticsHelper.initialize(ID);
        UnityPlayer.currentActivity = activity;
        GoogleAnalyticsHelper.sendPurchase("Dropped", "p", "p", "p", 1);

        // The purchase just before was expected to be dropped, so initializing without an activity
        // must have left no tracker, and this call has to create one.
        GoogleAnalyticsHelper.initialize(ID);
        GoogleAnalyticsHelper.sendEvent("Kept", "AfterInitialize", "x", 0);
        // Hits are handled in order, so once the kept one shows, no earlier one is still on its way.
        hit("ec=Kept");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
        {
            // Every dropped call used "Dropped" in a field, so any GAv4 line that mentions it
            // means one of them got through.
            assertFalse(item.msg, item.msg.contains("Dropped"));
        }
    }

    @Test
    public void aSecondInitializeKeepsTheFirstId() throws Exception
    {
        GoogleAnalyticsHelper.initialize(ID);
        // The second id is expected to have no effect: the later event must still carry
        // tid=UA-1-1.
        GoogleAnalyticsHelper.initialize("UA-2-2");
        GoogleAnalyticsHelper.sendEvent("Second", "Init", "x", 0);
        hit("ec=Second", "tid=" + ID);
    }
}
