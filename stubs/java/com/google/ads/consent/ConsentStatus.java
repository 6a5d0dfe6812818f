/* Stand-in for the ad consent library's ConsentStatus (see ConsentForm). */
package com.google.ads.consent;

public enum ConsentStatus {
    NON_PERSONALIZED,
    PERSONALIZED
}
