package net.soldarix.consentrequester;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * In-memory copy of two flags kept in a private SharedPreferences file. It is read once at
 * construction, and the getters never re-read it.
 */
final class ConsentStorage
{
    private static final String CONSENT_KEY = "Consent";
    private static final String CONSENT_REQUESTED_KEY = "ConsentRequested";

    private boolean _consent;
    private boolean _consentRequested;
    private String _fileName;

    ConsentStorage(Context context, String fileName)
    {
        _fileName = fileName;
        load(context);
    }

    /**
     * Missing keys read as false, so a fresh install reports no consent and not requested.
     */
    private void load(Context context)
    {
        // Create a SharedPreferences instance for holding
        // basic key-values which are written to the disk.
        SharedPreferences sharedPreferences = context.getSharedPreferences(_fileName, Context.MODE_PRIVATE);

        // Extract the user consent data from our shared
        // preferences file.
        _consentRequested = sharedPreferences.getBoolean(CONSENT_REQUESTED_KEY, false);
        _consent = sharedPreferences.getBoolean(CONSENT_KEY, false);
    }

    /**
     * apply() writes in the background; the fields are already updated, so the getters see new
     * values at once.
     */
    private void save(Context context)
    {
        // Create a SharedPreferences instance for holding
        // basic key-values which are written to the disk.
        SharedPreferences sharedPreferences = context.getSharedPreferences(_fileName, Context.MODE_PRIVATE);

        // Get an editor for writing to our shared preferences.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(CONSENT_REQUESTED_KEY, _consentRequested);
        editor.putBoolean(CONSENT_KEY, _consent);

        // Push changes to the disk.
        editor.apply();

    }

    public boolean getConsent()
    {
        return _consent;
    }

    public boolean getConsentRequested()
    {
        return _consentRequested;
    }

    public void resetConsent(Context context)
    {
        _consent = false;
        _consentRequested = false;

        save(context);
    }

    /**
     * Any call marks consent as requested, even when allowed is false.
     */
    public void setConsent(Context context, boolean allowed)
    {
        _consent = allowed;
        _consentRequested = true;

        save(context);
    }
}
