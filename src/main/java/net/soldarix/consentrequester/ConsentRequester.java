package net.soldarix.consentrequester;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * Static entry points called from Unity. Every path needs UnityPlayer.currentActivity to be
 * non-null.
 */
public final class ConsentRequester
{
    private static final String CONSENT_ACCEPT_BUTTON = "Accept";
    private static final String CONSENT_FILE_NAME = "ConsentFile";
    private static final String CONSENT_MESSAGE = "By choosing Accept, I agree with the Terms of Service and Privacy Policy.";
    private static final String CONSENT_RETURN_CANCELLED = "cancelled";
    private static final String CONSENT_RETURN_TRUE = "true";
    private static final String CONSENT_TITLE = "Important";
    private static final String CONSENT_TOS_BUTTON = "Terms of Service";
    private static final String CONSENT_TOS_URL = "https://www.gamestudio.example/terms-of-service/";

    private static ConsentStorage _consentStorage = null;
    private static AlertDialog _currentDialog = null;

    private static Context getApplicationContext()
    {
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    /**
     * Created once; flags are read from disk only here, then served from memory.
     */
    private static ConsentStorage getConsentStorage()
    {
        if (_consentStorage == null)
        {
            _consentStorage = new ConsentStorage(getApplicationContext(), CONSENT_FILE_NAME);
            Utils.DebugLog("Creating ConsentStorage instance");
        }

        return _consentStorage;
    }

    public static boolean hasConsent()
    {
        return getConsentStorage().getConsent();
    }

    public static boolean hasRequestedConsent()
    {
        return getConsentStorage().getConsentRequested();
    }

    public static boolean isShowingConsentDialog()
    {
        return _currentDialog != null && _currentDialog.isShowing();
    }

    private static void openWebPage(String webPageUrl, Context context)
    {
        // Get a URL to the web page.
        Uri webPage = Uri.parse(webPageUrl);

        // Get an intent for opening a web page.
        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);

        // Get the package manager to resolve an activity for an intent.
        PackageManager packageManager = context.getPackageManager();

        // Resolve the activity and if the resulting activity
        // is not null then we can launch the intent else ignore.
        if (intent.resolveActivity(packageManager) != null)
        {
            // Reached only when some activity can handle the URL; otherwise the tap does nothing.
            context.startActivity(intent);
            Utils.DebugLog(String.format(Locale.ENGLISH, "Opening Web Page: %s", webPageUrl));
        }
    }

    public static void resetConsent()
    {
        getConsentStorage().resetConsent(getApplicationContext());
    }

    /**
     * Sends "true" to the callback on Accept and "cancelled" on cancel. Empty callback names skip
     * the message; null names throw when the listener runs. A second call while a dialog is
     * showing is ignored.
     */
    public static void showConsentDialog(final String callbackGameObjectName, final String callbackMethodName)
    {
        if (_currentDialog != null && _currentDialog.isShowing())
        {
            Utils.DebugLog("Consent Dialog is already showing!");
            return;
        }

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);

        alertBuilder.setCancelable(true);
        alertBuilder.setTitle(CONSENT_TITLE);
        alertBuilder.setMessage(CONSENT_MESSAGE);

        // The positive slot holds the Terms button, not Accept. It opens the page and then
        // re-shows the dialog, so the user still has to accept or cancel.
        alertBuilder.setPositiveButton(CONSENT_TOS_BUTTON, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                openWebPage(CONSENT_TOS_URL, UnityPlayer.currentActivity);

                // Dismiss and GC the dialog after a callback has been handled.
                dialog.dismiss();
                // Cleared before re-showing so the showing check at the top lets the new dialog
                // through.
                _currentDialog = null;

                showConsentDialog(callbackGameObjectName, callbackMethodName);
            }
        });

        // Accept is the only path that writes consent and marks it as requested.
        alertBuilder.setNegativeButton(CONSENT_ACCEPT_BUTTON, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Utilise our ConsentStorage component to store consent
                // so that it persists between application launches and
                // is available for other components.
                getConsentStorage().setConsent(getApplicationContext(), true);

                // Dismiss and GC the dialog after a callback has been handled.
                dialog.dismiss();
                _currentDialog = null;

                if (!callbackGameObjectName.isEmpty() && !callbackMethodName.isEmpty())
                {
                    UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, CONSENT_RETURN_TRUE);
                }
            }
        });

        // Cancelling by back press or an outside tap writes nothing to storage, so
        // hasRequestedConsent keeps its earlier value.
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Mark the current dialog for deletion after a callback has been handled.
                _currentDialog = null;

                if (!callbackGameObjectName.isEmpty() && !callbackMethodName.isEmpty())
                {
                    UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, CONSENT_RETURN_CANCELLED);
                }
            }
        });

        // Create the dialog with the specified options.
        _currentDialog = alertBuilder.create();

        // Now show the dialog.
        _currentDialog.show();
        Utils.DebugLog("Showing Consent Dialog.");
    }
}
