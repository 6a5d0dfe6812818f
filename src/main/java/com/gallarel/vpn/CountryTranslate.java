package com.gallarel.vpn;

import android.content.Context;

import java.util.Locale;

public class CountryTranslate {

    /** The name of a country code ("de") in the device's language. */
    public static String getCountryName(Context context, String code) {
        Locale device = context.getResources().getConfiguration().getLocales().get(0);
        return new Locale("", code).getDisplayCountry(device);
    }
}
