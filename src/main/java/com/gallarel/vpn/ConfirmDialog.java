/*
 * Builds a consent form that offers both personalized and non-personalized ads, with its privacy
 * link taken from the policy_url resource, and shows the form as soon as it finishes loading. When
 * the user closes the form, a PERSONALIZED or NON_PERSONALIZED choice is stored in
 * StrongSwanApplication.gdprPrefs as the PERSONALIZED flag plus answered=true. Any other status
 * writes nothing to the prefs.
 */
package com.gallarel.vpn;

import android.app.Activity;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

import org.strongswan.android.logic.StrongSwanApplication;

public class ConfirmDialog {

    /**
     * The form is kept in a field because the load callback reaches it through this field to call
     * show().
     */
    public ConsentForm form;
    public void showConfirmDialog(Activity activity) {

        // If policy_url does not parse as a URL, the stack trace is printed and null is handed to
        // the builder.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(activity.getResources().getString(R.string.policy_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        form = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.d("DIALOG", "Consent form loaded successfully.");
                        form.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        Log.d("DIALOG","Consent form was displayed.");
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        Log.d("DIALOG","Consent form was closed: " + consentStatus.toString());
                        // The two statuses each make two separate edits, and answered is set only
                        // when one of these two statuses is chosen.
                        if(consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            StrongSwanApplication.gdprPrefs.edit().putBoolean("PERSONALIZED", false).apply();
                            StrongSwanApplication.gdprPrefs.edit().putBoolean("answered", true).apply();
                        }
                        if(consentStatus == ConsentStatus.PERSONALIZED) {
                            StrongSwanApplication.gdprPrefs.edit().putBoolean("PERSONALIZED", true).apply();
                            StrongSwanApplication.gdprPrefs.edit().putBoolean("answered", true).apply();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.d("DIALOG", "Error: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // load() is called only after build() has assigned the form field, so form is already set
        // when onConsentFormLoaded runs.
        form.load();
    }
}
