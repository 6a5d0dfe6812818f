/*
 * Static HTTP helpers that use 10-second connect and read timeouts, do not follow redirects and
 * turn caching off. Each returns the trimmed response body, decoded as UTF-8, on status 200 and
 * null otherwise. post and post2 send an X-Token header and an X-AppId made from the package name
 * plus ".2", and report failures to YandexMetrica. For the servers2_url link they return "fail"
 * instead of null, so callers can tell that endpoint's failure apart. postVersion sends an X-Pkg
 * header instead.
 */
package com.gallarel.vpn;

import android.util.Log;

import com.yandex.metrica.YandexMetrica;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.strongswan.android.logic.StrongSwanApplication;

public class Req {
    public static String get(String url) {
        HttpsURLConnection connection = null;
        try {
            // GET request
            URL urlObject = new URL(url);
            // An http link yields a connection that is not an HttpsURLConnection, so the cast
            // throws and the method returns null.
            connection = (HttpsURLConnection) urlObject.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            // Because redirects are not followed, a 3xx reply is simply a non-200 code and the
            // method returns null.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);

            // getResponseCode sends the request, so any connect or read failure surfaces here as
            // an exception.
            if (connection.getResponseCode() == 200) {
                InputStreamReader responseStream = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder stringBuilder = new StringBuilder();

                int c;
                // The reader decodes the bytes as UTF-8, and the loop appends one char at a time
                // until the stream ends.
                while ((c = responseStream.read()) != -1) {
                    stringBuilder.append((char) c);
                }

                //close
                responseStream.close();
                connection.disconnect();

                return stringBuilder.toString().trim();
            }

        } catch (Exception ex) {
            // ignore
        } finally {
            // This runs on every path, so the connection is disconnected even after an early
            // return or an exception.
            if (connection != null) connection.disconnect();
        }

        return null;
    }

    public static String post(String link, String token) {
        HttpsURLConnection connection = null;
        try {
            Log.d("REQPOST", "link: " + link);
            URL urlObject = new URL(link);
            connection = (HttpsURLConnection) urlObject.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
            connection.setRequestProperty( "X-Token", token );
            // For a package name such as a.b, the header value is "a.b.2".
            connection.setRequestProperty( "X-AppId", StrongSwanApplication.getContext().getPackageName()+".2" );
            connection.setUseCaches(false);
            // Only a 200 response is read; any other code takes the else branch.
            int code = connection.getResponseCode();
            Log.d("REQPOST", "code " + code );
            if (code == 200) {
                InputStreamReader responseStream = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder stringBuilder = new StringBuilder();

                int c;
                while ((c = responseStream.read()) != -1) {
                    stringBuilder.append((char) c);
                }

                //close
                responseStream.close();
                connection.disconnect();
                Log.d("SLIST", stringBuilder.toString().trim() );
                return stringBuilder.toString().trim();
            } else {
                Log.d("REQPOST", "error: " + code );
                // The event's JSON names the failing link under url_code for a bad status code,
                // while the catch below uses url_global for exceptions.
                YandexMetrica.reportEvent("Server List", "{\"url_code\":\"" + link + "\"}");
                // Only the servers2_url link gets "fail"; any other link falls through to null.
                if(link.equals(StrongSwanApplication.getContext().getString(R.string.servers2_url)))
                    return "fail";
            }
        } catch (Exception ex) {
            Log.d("REQPOST", "error: " + ex.getMessage() );
            YandexMetrica.reportEvent("Server List", "{\"url_global\":\"" + link + "\"}");
            if( link.equals(StrongSwanApplication.getContext().getString(R.string.servers2_url)))
                return "fail";
        } finally {
            if (connection != null) connection.disconnect();
        }
        // This null is returned for a failed link other than servers2_url.
        return null;
    }

    public static String post2(String link, String token) {
        // This works the same way as post but casts to HttpURLConnection, which both http and
        // https connections satisfy, so plain http links also work here.
        HttpURLConnection connection = null;
        try {
            Log.d("REQPOST", "link: " + link);
            URL urlObject = new URL(link);
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
            connection.setRequestProperty( "X-Token", token );
            connection.setRequestProperty( "X-AppId", StrongSwanApplication.getContext().getPackageName()+".2" );
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            Log.d("REQPOST", "code " + code );
            if (code == 200) {
                InputStreamReader responseStream = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder stringBuilder = new StringBuilder();

                int c;
                while ((c = responseStream.read()) != -1) {
                    stringBuilder.append((char) c);
                }

                //close
                responseStream.close();
                connection.disconnect();
                Log.d("SLIST", stringBuilder.toString().trim() );
                return stringBuilder.toString().trim();
            } else {
                Log.d("REQPOST", "error: " + code );
                YandexMetrica.reportEvent("Server List", "{\"url_code\":\"" + link + "\"}");
                // As in post, only servers2_url maps a failure to "fail"; other links return null.
                if(link.equals(StrongSwanApplication.getContext().getString(R.string.servers2_url)))
                    return "fail";
            }
        } catch (Exception ex) {
            Log.d("REQPOST", "error: " + ex.getMessage() );
            YandexMetrica.reportEvent("Server List", "{\"url_global\":\"" + link + "\"}");
            if( link.equals(StrongSwanApplication.getContext().getString(R.string.servers2_url)))
                return "fail";
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * The url parameter is sent as the X-Pkg header, not used as the address; link is the address.
     */
    public static String postVersion(String link, String url) {
        HttpsURLConnection connection = null;
        try {
            Log.d("REQPOST", "link: " + link + " Version: " + url );
            URL urlObject = new URL(link);
            connection = (HttpsURLConnection) urlObject.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
            connection.setRequestProperty( "X-Pkg", url );
            connection.setUseCaches(false);

            int code = connection.getResponseCode();

            Log.d("REQPOST", "code " + code );
            if (code == 200) {
                InputStreamReader responseStream = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder stringBuilder = new StringBuilder();

                int c;
                while ((c = responseStream.read()) != -1) {
                    stringBuilder.append((char) c);
                }

                //close
                responseStream.close();
                connection.disconnect();
                return stringBuilder.toString().trim();
            }

        } catch (Exception ex) {
            // Failures only print a stack trace and are not reported, and the method falls through
            // to return null.
            ex.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }

        return null;
    }
}
