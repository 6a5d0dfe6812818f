/*
 * Loads the VPN server list and splits it into two shared country lists. Update uses a cached copy
 * that is under five minutes old. Otherwise GetCountryList posts to a primary URL, then a second
 * URL, then falls back to Firebase Storage, the last cached copy and finally a bundled asset.
 * Every source that yields data goes through parseData, which sorts entries by type, picks a
 * current country when none is set and refreshes a visible servers screen. Network results are
 * cached in ListPrefs under "list" with a "ts" timestamp in seconds.
 */
package com.gallarel.vpn.tools;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.gallarel.vpn.Country;
import com.gallarel.vpn.CountryTranslate;
import com.gallarel.vpn.MainActivity;
import com.gallarel.vpn.R;
import com.gallarel.vpn.Req;
import com.gallarel.vpn.fragments.FragmentCountry;
import com.yandex.metrica.YandexMetrica;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.StrongSwanApplication;

public class countryUpdate {
    /**
     * Taken from StrongSwanApplication when the object is built. listA holds "sw" entries and
     * listB all other types. parseData refills these objects and selectRandomCountry picks from
     * them.
     */
    public List<Country> listA = StrongSwanApplication.getListA();
    public List<Country> listB = StrongSwanApplication.getListB();

    /**
     * Last fallback, reached only from the Firebase failure handler when no non-empty cached list
     * exists. It reads <token>.json in one read sized by available() and does not cache it. On an
     * IOException it only reports an event, so the lists stay as they were.
     */
    private void getFromAsset() {
        try {
            InputStream is = StrongSwanApplication.getContext().getAssets().open(StrongSwanApplication.getnToken() + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            parseData(json);
        } catch (IOException e) {
            YandexMetrica.reportEvent("Server List", "{\"asset\":\"1\"}");
        }
    }

    /**
     * Reached when the second server URL fails. The fetch is asynchronous and capped at 1024 *
     * 1024 bytes. On success the bytes are cached and parsed like a server response; on failure
     * the cached list is tried, then the asset.
     */
    private void getFromFireBase() {
        try {
            Log.d("SLIST", "Fetch from FB");
            FirebaseStorage storage = FirebaseStorage.getInstance(
                    "gs://" + StrongSwanApplication.getContext().getResources().getString(R.string.firebase_bucket) + ".appspot.com");
            StorageReference storageRef = storage.getReference();
            storageRef.child(StrongSwanApplication.getnToken()).child("server-list.json").getBytes(1024 * 1024)
                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            Log.d("SLIST", "Fetch from FB: OK");
                            String data = new String(bytes, StandardCharsets.UTF_8);
                            StrongSwanApplication.ListPrefs.edit().putString("list", data).apply();
                            // Stored in seconds so Update can compare it against its 300-second
                            // window.
                            StrongSwanApplication.ListPrefs.edit().putLong("ts", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())).apply();
                            parseData(data);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Log.d("SLIST", "Fetch from FB: FAIL");
                    YandexMetrica.reportEvent("Server List", "{\"fb\":\"1\"}");
                    // An empty cached string counts as absent, so the asset is used instead.
                    if (StrongSwanApplication.ListPrefs.contains("list")) {
                        String list = StrongSwanApplication.ListPrefs.getString("list", "");
                        if (!list.equals("")) {
                            parseData(list);
                            return;
                        }
                    }
                    getFromAsset();
                }
            });
        } catch (Exception e) {
            Log.d("Error", e.getMessage());
        }
    }

    /**
     * Splits on commas and parses each piece, so "500,4500" gives [500, 4500]. Integer.parseInt
     * does not trim, so " 4500" throws NumberFormatException. That is not a JSONException, so in
     * parseData it escapes the per-entry handler and ends the whole parse in the outer one.
     */
    private List<Integer> makePorts(String ports) {
        List<String> portsList = Arrays.asList(ports.split(","));
        Log.d("Make Ports", portsList.toString());
        List<Integer> finalPortsList = new ArrayList<>();
        for (int i = 0, listSize = portsList.size(); i < listSize; i++) {
            finalPortsList.add(Integer.parseInt(portsList.get(i)));
        }
        return finalPortsList;
    }

    /**
     * Both lists are built in temporaries and only copied into listA and listB after the whole
     * array is walked. An unparsable array, an empty array or an exception from makePorts
     * therefore leaves the old lists in place.
     */
    private void parseData(String data) {
        List<Country> newListA = new ArrayList<>();
        List<Country> newListB = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(data);
            if (jsonArray.length() < 1) {
                YandexMetrica.reportEvent("Server List", "{\"len\":\"0\"}");
                return;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Log.d("PARSED", obj.optString("id"));
                if (obj.getString("type").equals("ss")) {
                    int sdkVersion = Build.VERSION.SDK_INT;
                }

                // An entry that lacks a required field or has a wrong type throws JSONException
                // here and is dropped alone, while the rest of the array still loads.
                try {
                    List<Integer> ports;
                    Country country;
                    // "sw" entries keep their own port list and go to listA. Any other type goes
                    // to listB with a fixed port list of two zeros.
                    if (obj.getString("type").equals("sw")) {
                        ports = makePorts(obj.getString("ports"));
                        country = new Country(obj.getString("id"), obj.getString("flag"), CountryTranslate.getCountryName(
                                StrongSwanApplication.getContext(), obj.getString("country")),
                                obj.getString("host"),
                                obj.getString("password"),
                                obj.getInt("port"),
                                ports,
                                obj.getString("method"),
                                obj.getString("city"),
                                obj.getString("type"),
                                obj.getString("user"),
                                obj.getString("country"),
                                obj.getInt("load"));
                        newListA.add(country);
                    } else {
                        ports = makePorts("0,0");
                        country = new Country(obj.getString("id"), obj.getString("flag"), CountryTranslate.getCountryName(
                                StrongSwanApplication.getContext(), obj.getString("country")),
                                obj.getString("host"),
                                obj.getString("password"),
                                obj.getInt("port"),
                                ports,
                                obj.getString("method"),
                                obj.getString("city"),
                                obj.getString("type"),
                                obj.getString("user"),
                                obj.getString("country"),
                                obj.getInt("load"));
                        newListB.add(country);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The lists are cleared and refilled rather than reassigned, so anything holding these
            // same list objects sees the new contents.
            listA.clear();
            listB.clear();
            listA.addAll(newListA);
            listB.addAll(newListB);
            // An existing selection is kept across refreshes; one is picked only when none is set.
            if (StrongSwanApplication.getCurrentCountry() == null) {
                selectRandomCountry();
            }
            // A servers screen that is showing rebinds its rows to the refilled lists.
            if (MainActivity.getInstance() != null) {
                Fragment countryList = MainActivity.getInstance().getSupportFragmentManager().findFragmentByTag("CountryList");
                if (countryList != null && countryList.getView() != null) {
                    ((FragmentCountry) countryList).mAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            YandexMetrica.reportEvent("Server List", "{\"parse\":\"1\"}");
        }
    }

    /**
     * With a "ts" under 300 seconds old and a non-empty cached list, parses the cache and sends no
     * request. For example, ts 1000 and now 1200 gives 200 < 300. A "ts" of 0 or an older one
     * starts GetCountryList on the primary URL.
     */
    public void Update() {
        long lastFetch = StrongSwanApplication.ListPrefs.getLong("ts", 0);
        if (lastFetch != 0 && TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - lastFetch < 60 * 5) {
            if (StrongSwanApplication.ListPrefs.contains("list")) {
                String list = StrongSwanApplication.ListPrefs.getString("list", "");
                if (!list.equals("")) {
                    parseData(list);
                    return;
                }
            }
        }

        new GetCountryList().execute(StrongSwanApplication.getContext().getString(R.string.servers_url), StrongSwanApplication.getnToken());
    }

    /**
     * Picks the current country from listA or listB according to the current type "A" or "B". It
     * then writes that country and city onto the Main fragment's connect button.
     */
    public void selectRandomCountry() {
        try {
            if (StrongSwanApplication.getCurrentType().equals("A")) {
                Country randomCountry;
                // Up to 3 entries take index 1, or 0 when it is the only one.
                if (listA.size() < 4 && listA.size() > 0) {
                    randomCountry = listA.get(Math.min(1, listA.size() - 1));
                } else {
                    // With four or more entries the index is drawn from 2 to size - 2 inclusive,
                    // so the first two entries and the last are never chosen. For size 10,
                    // nextInt(7) + 2 gives 2 to 8; size 4 always gives 2. An empty list makes the
                    // bound -3, nextInt throws, and the catch leaves the current country
                    // unchanged.
                    int max = listA.size() - 2;
                    int min = 2;
                    int d = new Random().nextInt((max - min) + 1) + min;
                    randomCountry = listA.get(d);
                }
                StrongSwanApplication.setCurrentCountry(randomCountry);
            }
            if (StrongSwanApplication.getCurrentType().equals("B")) {
                Country randomCountry;
                if (listB.size() < 4 && listB.size() > 0) {
                    randomCountry = listB.get(Math.min(1, listB.size() - 1));
                } else {
                    int max = listB.size() - 2;
                    int min = 2;
                    int d = new Random().nextInt((max - min) + 1) + min;
                    randomCountry = listB.get(d);
                }
                StrongSwanApplication.setCurrentCountry(randomCountry);
            }

            // Any exception here, such as a Main fragment with no view or no current country, is
            // caught below and only printed.
            if (MainActivity.getInstance() != null) {
                Fragment main = MainActivity.getInstance().getSupportFragmentManager().findFragmentByTag("Main");
                if (main != null) {
                    TextView connectButtonText = main.getView().findViewById(R.id.main_connect_button_text);
                    connectButtonText.setText(StrongSwanApplication.getCurrentCountry().country + "\n" + StrongSwanApplication.getCurrentCountry().city);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches the list off the main thread and chains the fallbacks by result. null means the
     * primary URL failed, so the task retries with servers2_url. "fail" means servers2_url failed,
     * so control passes to Firebase. Any other result is treated as the list.
     */
    public class GetCountryList extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... args) {
            try {
                String url = args[0];
                String token = args[1];
                return Req.post(url, token);
            } catch (Exception e) {
                YandexMetrica.reportEvent("Server List", "{\"get\":\"1\"}");
                // The URL argument shows which attempt this was, which keeps the retry chain from
                // looping.
                if (args[0].equals(StrongSwanApplication.getContext().getString(R.string.servers2_url))) {
                    return "fail";
                }
                return null;
            }
        }

        @Override
        public void onPostExecute(String result) {
            if (result == null) new GetCountryList().execute(StrongSwanApplication.getContext().getString(R.string.servers2_url), StrongSwanApplication.getnToken());
            else if (result.equals("fail")) getFromFireBase();
            else {
                // Cached and stamped before parsing, so Update and the fallbacks keep this text
                // even if parsing then fails.
                StrongSwanApplication.ListPrefs.edit().putString("list", result).apply();
                StrongSwanApplication.ListPrefs.edit().putLong("ts", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())).apply();
                parseData(result);
            }
        }
    }
}
