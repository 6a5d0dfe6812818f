/*
 * Sets up app-wide state once per process in onCreate. That state is the six SharedPreferences
 * files, the image loader, two empty server lists, no chosen server, a connection time of 0, and
 * the connection type read from storage. onCreate also activates the metrics library with the
 * metrica_key string. Other classes reach this state through static fields and getters, so none of
 * it is set before onCreate runs. The server list refresh is started as the last step.
 */
package org.strongswan.android.logic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.budiyev.android.imageloader.ImageLoader;
import com.gallarel.vpn.Country;
import com.gallarel.vpn.R;
import com.gallarel.vpn.tools.countryUpdate;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the app-wide state (preferences, server lists, the chosen server and
 * connection type) and loads the server list at start.
 */
public class StrongSwanApplication extends Application {

    public static SharedPreferences AppsPrefs;
    public static SharedPreferences RoutePrefs;
    public static SharedPreferences gdprPrefs;
    public static SharedPreferences ConnType;
    public static SharedPreferences ListPrefs;
    public static SharedPreferences ratePrefs;
    public static boolean connectCheckerResult;

    /**
     * The application context, kept so static code can reach resources and services without
     * needing its own Context.
     */
    private static Context context;
    private static ImageLoader imageLoader;
    private static List<Country> listA;
    private static List<Country> listB;
    /**
     * Null until a server is chosen; MainActivity's reconnect methods read it.
     */
    private static Country currentCountry;
    /**
     * Set to "A" or "B" in onCreate, while setCurrentType stores any string it is given.
     */
    private static String currentType;
    private static boolean connectState;
    private static long connectionTime;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        imageLoader = ImageLoader.with(context);
        AppsPrefs = getSharedPreferences("AppsPrefs", MODE_PRIVATE);
        RoutePrefs = getSharedPreferences("RoutePrefs", MODE_PRIVATE);
        gdprPrefs = getSharedPreferences("gdprPrefs", MODE_PRIVATE);
        ConnType = getSharedPreferences("ConnType", MODE_PRIVATE);
        ListPrefs = getSharedPreferences("ListPrefs", MODE_PRIVATE);
        ratePrefs = getSharedPreferences("ratePrefs", MODE_PRIVATE);
        listA = new ArrayList<>();
        listB = new ArrayList<>();
        currentCountry = null;
        connectState = false;
        connectionTime = 0;
        // As FragmentConnection's defaults resolve: A only when type_a is stored true.
        currentType = ConnType.getBoolean("type_a", false) ? "A" : "B";
        YandexMetrica.activate(context, YandexMetricaConfig.newConfigBuilder(getString(R.string.metrica_key)).build());
        // Starts the refresh only after every static field above has been assigned.
        UpdateList();
    }

    public static Context getContext() { return context; }
    public static ImageLoader getIL() { return imageLoader; }
    public static List<Country> getListA() { return listA; }
    public static List<Country> getListB() { return listB; }
    public static Country getCurrentCountry() { return currentCountry; }
    public static void setCurrentCountry(Country country) { currentCountry = country; }
    public static String getCurrentType() { return currentType; }
    public static void setCurrentType(String type) { currentType = type; }
    public static boolean getConnectState() { return connectState; }
    public static void setConnectState(boolean state) { connectState = state; }

    /** When the current connection came up, in ms; 0 for none. */
    public static long getConnectionTime() { return connectionTime; }
    public static void setConnectionTime(long time) { connectionTime = time; }

    public static void UpdateList() {
        new countryUpdate().Update();
    }

    /** The list token: names the bundled asset and the Firebase folder, and goes out as X-Token. */
    public static String getnToken() {
        // Requires onCreate to have set context first; the value is the list_token string
        // resource.
        return context.getString(R.string.list_token);
    }
}
