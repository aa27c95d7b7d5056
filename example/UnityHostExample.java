/*
 * Drives both plug-ins the way the game would. It hands them an activity through UnityPlayer,
 * sends three analytics hits, then shows the consent dialog and accepts it. Afterwards it prints
 * the consent flags, the delivered hits found in the GAv4 log and the messages the game would
 * receive. The hits are read back by polling the log, because the analytics SDK handles them away
 * from the test thread.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.zenrelia.GoogleAnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

import net.soldarix.consentrequester.ConsentRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity engine's part for both plug-ins under Robolectric, as the README shows; it asserts
 * nothing and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run() throws InterruptedException
    {
        // Makes GAv4 loggable at VERBOSE, so the "Hit delivery requested" lines that the loop
        // below looks for get logged.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        // The engine starts the game's activity and hands it to the plug-ins.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        // What the game's scripts call.
        GoogleAnalyticsHelper.initialize("UA-12345-1");
        GoogleAnalyticsHelper.sendEvent("Level", "Completed", "Forest", 3);
        GoogleAnalyticsHelper.sendPurchase("order-1", "gold.100", "100 Gold", "coins", 1.99);
        GoogleAnalyticsHelper.sendView("Shop");

        ConsentRequester.showConsentDialog("ConsentManager", "OnConsentAnswer");
        // The player taps Accept.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the click left queued on Robolectric's paused main looper, so the answer has
        // been handled before the flags are printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("hasConsent: " + ConsentRequester.hasConsent() + ", hasRequestedConsent: " + ConsentRequester.hasRequestedConsent());

        // The analytics SDK handles the hits on a thread of its own: wait up to ten seconds for all three.
        List<String> hits = new ArrayList<>();
        // At 50 ms a pass, 200 passes give the ten seconds; the loop stops early once three hits
        // have shown up.
        for (int i = 0; i < 200 && hits.size() < 3; i++)
        {
            Thread.sleep(50);
            // The list is rebuilt from the whole log on each pass, because getLogsForTag returns
            // every line logged so far, not only new ones; without clearing, a hit would be
            // counted twice.
            hits.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
            {
                if (item.msg.startsWith("Hit delivery requested"))
                {
                    hits.add(item.msg);
                }
            }
        }
        for (String hit : hits)
        {
            System.out.println("GAv4: " + hit);
        }
        // Each line the UnityPlayer stub logged stands for one UnitySendMessage call, such as
        // "ConsentManager.OnConsentAnswer: true".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
        {
            System.out.println("The game receives " + item.msg);
        }
    }
}
