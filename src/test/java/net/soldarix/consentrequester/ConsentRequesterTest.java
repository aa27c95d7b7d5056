/*
 * Checks ConsentRequester's consent dialog under Robolectric: its labels, what Accept, Terms of
 * Service and cancelling do, the flags it keeps and the messages it sends to the game. Those
 * messages are read back from the UnityPlayer stub's log. setUp clears the requester's two statics
 * and sets a fresh activity. restart() clears only the storage static, so the next flag read has
 * to come from the ConsentFile preferences, as after a new launch. Taps go through tap(), which
 * drains the paused main looper so the dialog's callbacks have run before the asserts.
 */
package net.soldarix.consentrequester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConsentRequesterTest
{
    private static final String TERMS = "https://www.gamestudio.example/terms-of-service/";

    private Activity activity;

    @Before
    public void setUp()
    {
        // Both statics outlive each test in the sandbox; every test starts as a fresh launch.
        restart();
        // Cleared as well, or a dialog left open by an earlier test would make showConsentDialog
        // ignore the call, as the test of a second call shows.
        ReflectionHelpers.setStaticField(ConsentRequester.class, "_currentDialog", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private static void restart()
    {
        // Dropping the cached storage forces the next flag read to go to the shared preferences,
        // which persist within the test.
        ReflectionHelpers.setStaticField(ConsentRequester.class, "_consentStorage", null);
    }

    private static AlertDialog show(String gameObject, String method)
    {
        ConsentRequester.showConsentDialog(gameObject, method);
        // The plug-in builds and shows the dialog itself, so the test fetches it as the latest
        // dialog Robolectric recorded.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void tap(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String sent()
    {
        // Each message gets a ";" after it so several can be told apart, e.g. "Menu.OnConsent:
        // true;"; with no messages the result is the empty string.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(item -> item.msg + ";").collect(Collectors.joining());
    }

    private boolean storedConsent()
    {
        // Reads the stored flag straight from the file, with false when the key is absent, to see
        // what a later launch would see.
        return activity.getSharedPreferences("ConsentFile", Context.MODE_PRIVATE).getBoolean("Consent", false);
    }

    @Test
    public void acceptStoresConsentAndTellsTheGame()
    {
        AlertDialog dialog = show("Menu", "OnConsent");
        assertTrue(ConsentRequester.isShowingConsentDialog());
        assertEquals("Important", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("By choosing Accept"));
        assertEquals("Terms of Service", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button carries Accept and the positive one Terms of Service, which is why
        // the tests tap BUTTON_NEGATIVE to accept.
        assertEquals("Accept", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());

        tap(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ConsentRequester.isShowingConsentDialog());
        assertEquals("Menu.OnConsent: true;", sent());
        assertTrue(ConsentRequester.hasConsent());
        assertTrue(ConsentRequester.hasRequestedConsent());
        assertTrue(storedConsent());
    }

    @Test
    public void flagsStartFalseAndSurviveARestart()
    {
        assertFalse(ConsentRequester.hasConsent());
        assertFalse(ConsentRequester.hasRequestedConsent());
        tap(show("Menu", "OnConsent"), DialogInterface.BUTTON_NEGATIVE);
        // After the restart both flags must come back from the file, which shows they were written
        // there and not only cached.
        restart();
        assertTrue(ConsentRequester.hasConsent());
        assertTrue(ConsentRequester.hasRequestedConsent());
    }

    @Test
    public void resetConsentClearsBothFlagsAndTheFile()
    {
        tap(show("Menu", "OnConsent"), DialogInterface.BUTTON_NEGATIVE);
        ConsentRequester.resetConsent();
        assertFalse(ConsentRequester.hasConsent());
        assertFalse(ConsentRequester.hasRequestedConsent());
        assertFalse(storedConsent());
        // Checks that the reset also cleared the stored record that consent was asked for, not
        // just the cached flag.
        restart();
        assertFalse(ConsentRequester.hasRequestedConsent());
    }

    @Test
    public void cancelKeepsTheFlagsAndSendsCancelled()
    {
        // Cancelling must report "cancelled" to the game yet record no request, not even in the
        // file, as the restart below checks.
        show("Menu", "OnConsent").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConsentRequester.isShowingConsentDialog());
        assertEquals("Menu.OnConsent: cancelled;", sent());
        assertFalse(ConsentRequester.hasRequestedConsent());
        restart();
        assertFalse(ConsentRequester.hasRequestedConsent());
    }

    @Test
    public void termsOpensThePageOnlyWhenABrowserResolvesAndShowsTheDialogAgain()
    {
        AlertDialog first = show("Menu", "OnConsent");
        tap(first, DialogInterface.BUTTON_POSITIVE);
        // No activity resolves the terms URL yet, so nothing is started, but the dialog must still
        // come back as a new instance.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing() && ConsentRequester.isShowingConsentDialog());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Registers a browser for exactly this VIEW intent, so the terms URL now resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS)), browser);
        tap(second, DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(TERMS, opened.getDataString());
        assertTrue(ConsentRequester.isShowingConsentDialog());
        // Opening the terms is not an answer: no message reaches the game, and the dialog stays
        // up.
        assertEquals("", sent());
    }

    @Test
    public void aSecondCallWhileShowingIsIgnored()
    {
        AlertDialog first = show("Menu", "OnConsent");
        // The second call leaves the first dialog as the latest one, so no new dialog was built,
        // and the tap then sends only one answer.
        assertSame(first, show("Menu", "OnConsent"));
        tap(first, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Menu.OnConsent: true;", sent());
    }

    @Test
    public void emptyCallbackNamesSendNothing()
    {
        // An empty object or method name still stores the answer (consent ends up true) but sends
        // no message to the game.
        tap(show("", "OnConsent"), DialogInterface.BUTTON_NEGATIVE);
        show("Menu", "").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConsentRequester.hasConsent());
        assertEquals("", sent());
    }
}
