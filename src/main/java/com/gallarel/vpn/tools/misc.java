/*
 * Three ways to check connectivity: a single ping, a blocking HTTP request that must return 200,
 * and an asynchronous request whose outcome is stored in
 * StrongSwanApplication.connectCheckerResult rather than returned.
 */
package com.gallarel.vpn.tools;

import android.os.AsyncTask;
import android.os.StrictMode;

import com.yandex.metrica.YandexMetrica;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.strongswan.android.logic.StrongSwanApplication;

public class misc {

    /**
     * Blocks the caller until the ping process exits. Exit status 0 gives true; a failure to start
     * the process or an interrupt gives false.
     */
    public static boolean isNetworkAvailable() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process  mIpAddrProcess = runtime.exec("ping -c 1 8.8.8.8");
            int mExitValue = mIpAddrProcess.waitFor();
            return mExitValue == 0;
        } catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }
        return false;
    }

    public static boolean isNetworkAvailable2() {
        // Permitting everything in the calling thread's StrictMode policy lets this blocking
        // request run on the main thread without NetworkOnMainThreadException. The policy stays
        // changed for that thread afterwards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://google.com").openConnection();
            // Only the connect phase is limited to 2000 ms.
            connection.setConnectTimeout(2000);
            connection.connect();
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return false;
    }

    /**
     * Returns at once, and connectCheckerResult changes only after the task finishes, so reading
     * it right away may give the previous value.
     */
    public static void isNetworkAvailable3() {
        new checkConnAsync().execute("https://clients3.google.com/generate_204");
    }

    public static class checkConnAsync extends AsyncTask<String, Void, Integer> {
        private checkConnAsync() {
            super();
        }

        @Override
        public Integer doInBackground(String... args) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
                connection.setRequestProperty("User-Agent", "Android");
                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(4000);
                connection.connect();
                int code = connection.getResponseCode();
                connection.disconnect();
                return code;
            } catch (Exception e) {
                YandexMetrica.reportEvent("Failed Server List", "{\"failed get\":\"1\"}");
                // 0 never equals 204, so any failure leaves connectCheckerResult false.
                return 0;
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            StrongSwanApplication.connectCheckerResult = result == 204;
        }
    }
}
