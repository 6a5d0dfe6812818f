/*
 * Shows the main VPN screen: a connect/disconnect button, buttons that open the country, apps and
 * connection screens, and a panel asking the user to rate the app. Each time the view is built,
 * the connect button's colour, background and text are set from the state of whichever tunnel type
 * is current, "A" or "B", and that state is copied into the shared connect flag. A click on the
 * connect button reads that flag to decide whether to connect or disconnect. When disconnecting,
 * the rating panel may be shown, based on flags and a timestamp kept in the shared rating
 * preferences and on how long the current connection has lasted.
 */
package com.gallarel.vpn.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gallarel.vpn.Connection.Connect;
import com.gallarel.vpn.Country;
import com.gallarel.vpn.MainActivity;
import com.gallarel.vpn.R;
import com.yandex.metrica.YandexMetrica;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.VpnStateService;

public class FragmentMain extends Fragment {

    /**
     * Set to this fragment at the end of onCreateView, so getInstance returns null until a view
     * has been created.
     */
    public FragmentMain fm;

    public AppCompatButton connectButton;
    public AppCompatButton geoButton;
    public AppCompatButton appsButton;
    public AppCompatButton connectionButton;

    /**
     * Rating panel and its three answers; each answer hides the panel and stores a flag in the
     * rating preferences that later blocks or delays the prompt.
     */
    public LinearLayout rateLayout;
    public AppCompatButton rateButtonYes;
    public AppCompatButton rateButtonLater;
    public AppCompatButton rateButtonNever;

    /**
     * True only when a connection start time is recorded (non-zero) and more than 10 whole minutes
     * have passed since it; toMinutes truncates, so 10 min 59 s gives 10 and returns false, while
     * 11 min returns true.
     */
    private boolean longConnection() {
        long start = StrongSwanApplication.getConnectionTime();
        if(start == 0) return false;
        long now = System.currentTimeMillis();
        long diff = now - start;
        return (TimeUnit.MILLISECONDS.toMinutes(diff) > 10);
    }

    /**
     * True only when a "later" timestamp is stored and more than 24 whole hours have passed since
     * it; because toHours truncates, 24 h 59 min still gives 24 and returns false, so the wait is
     * in effect 25 hours.
     */
    private boolean rateLaterTimeout() {
        long start = StrongSwanApplication.ratePrefs.getLong("later_ts", 0);
        if(start == 0) return false;
        long now = System.currentTimeMillis();
        long diff = now - start;
        return (TimeUnit.MILLISECONDS.toHours(diff) > 24);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are looked up from this inflated layout, not from the activity, so they are
        // available before the fragment is attached to a visible view.
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        MainActivity.getInstance().setTitle(R.string.app_name);

        connectButton   = view.findViewById(R.id.main_connect_button);
        geoButton       = view.findViewById(R.id.main_button_geo);
        appsButton      = view.findViewById(R.id.main_button_apps);
        connectionButton= view.findViewById(R.id.main_button_connection);

        rateLayout      = view.findViewById(R.id.rate_layout);
        rateButtonYes   = view.findViewById(R.id.rate_button_yes);
        rateButtonLater = view.findViewById(R.id.rate_button_later);
        rateButtonNever = view.findViewById(R.id.rate_button_never);

        geoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no country selected there is nothing to show, so a list refresh is
                // requested and a toast is shown instead of opening the country screen.
                if(StrongSwanApplication.getCurrentCountry() == null) {
                    StrongSwanApplication.UpdateList();
                    Toast.makeText(StrongSwanApplication.getContext(), StrongSwanApplication.getContext().getString(R.string.error_servers_list), Toast.LENGTH_SHORT).show();
                } else {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replaces the main frame with the country list under the tag "CountryList",
                    // with a fade transition.
                    fragmentTransaction.replace(R.id.mainFrame, new FragmentCountry(), "CountryList").commit();
                }
            }
        });

        appsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.mainFrame, new FragmentApps(), "Shops").commit();
            }
        });

        connectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.mainFrame, new FragmentConnection(), "Connections").commit();
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared flag is set by the state rendering below, so CONNECTING and CONNECTED
                // both count as connected here, and a click in either state disconnects.
                if(StrongSwanApplication.getConnectState()){
                    boolean showRate = false;
                    // The prompt is never shown once the user has answered yes or never. After
                    // "later", both the 24-hour wait and a connection over 10 minutes are needed;
                    // otherwise a connection over 10 minutes alone is enough.
                    if(!StrongSwanApplication.ratePrefs.getBoolean("yes", false)
                            && !StrongSwanApplication.ratePrefs.getBoolean("never", false)) {
                        if (StrongSwanApplication.ratePrefs.getBoolean("later", false)) {
                            if (rateLaterTimeout() && longConnection()) showRate = true;
                        } else if (longConnection()) showRate = true;
                    }
                    // The rating decision and panel display happen before the disconnect call is
                    // issued.
                    if (showRate) {
                        rateLayout.setVisibility(View.VISIBLE);
                        YandexMetrica.reportEvent("Rate Layout", "{\"event\":\"show\"}");
                    }
                    new Connect().disconnectVpn();
                } else {
                    new Connect().connectVpn();
                }
            }
        });

        // Swaps in a pressed background while the finger is down and restores the saved one on
        // release; the saved drawable is kept per listener in prev.
        connectButton.setOnTouchListener(new View.OnTouchListener() {
            Drawable prev;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    prev = connectButton.getBackground();
                    connectButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_gr));
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    connectButton.setBackground(prev);
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // runs.
                return false;
            }
        });

        rateButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing "yes" stops the rating prompt from being offered again.
                StrongSwanApplication.ratePrefs.edit().putBoolean("yes", true).apply();
                rateLayout.setVisibility(View.GONE);
                String appPackageName = StrongSwanApplication.getContext().getPackageName();
                // Tries the store app's market URI first; if no activity can handle it and
                // starting it throws, the same package page is opened through the web URL.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                YandexMetrica.reportEvent("Rate Layout", "{\"event\":\"yes\"}");
            }
        });
        rateButtonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and the timestamp are written with two separate edits; rateLaterTimeout
                // measures the 24-hour wait from this timestamp.
                StrongSwanApplication.ratePrefs.edit().putBoolean("later", true).apply();
                StrongSwanApplication.ratePrefs.edit().putLong("later_ts", System.currentTimeMillis()).apply();
                rateLayout.setVisibility(View.GONE);
                YandexMetrica.reportEvent("Rate Layout", "{\"event\":\"later\"}");
            }
        });
        rateButtonNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing "never" stops the rating prompt from being offered again.
                StrongSwanApplication.ratePrefs.edit().putBoolean("never", true).apply();
                rateLayout.setVisibility(View.GONE);
                YandexMetrica.reportEvent("Rate Layout", "{\"event\":\"never\"}");
            }
        });

        fm = this;

        Country country = StrongSwanApplication.getCurrentCountry();

        TextView connectText = view.findViewById(R.id.main_connect_button_text);
        // The label shows country and city on two lines; with no country selected it keeps the
        // layout's text.
        if (country != null)
            connectText.setText(country.country + "\n" + country.city);

        TextView connectTextSecond = view.findViewById(R.id.main_connect_button_text2);

        // Type "A" reads its state from the service held by the activity; if that service is not
        // yet available, the view is returned with the layout's default button look and the
        // connect flag unchanged.
        if(StrongSwanApplication.getCurrentType().equals("A")){
            VpnStateService s = MainActivity.getInstance().getServiceA();
            if(s == null) return view;
            switch (s.getState()){
                case CONNECTING:
                    connectButton.setTextColor(getResources().getColor(R.color.warning_text));
                    connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_o));
                    connectButton.setText(getText(R.string.btn_connecting));
                    StrongSwanApplication.setConnectState(true);
                    break;

                case CONNECTED:
                    connectButton.setTextColor(getResources().getColor(R.color.material_green_700));
                    connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_g));
                    connectButton.setText(getText(R.string.btn_connected));
                    StrongSwanApplication.setConnectState(true);
                    break;

                // DISCONNECTING is shown as disconnected and clears the connect flag, so a click
                // during teardown starts a new connection.
                case DISABLED:
                case DISCONNECTING:
                    connectButton.setTextColor(getResources().getColor(R.color.disconnect));
                    connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
                    connectButton.setText(getText(R.string.btn_disconnected));
                    StrongSwanApplication.setConnectState(false);
                    break;

                // Any other state leaves the button and the connect flag as they were.
                default:
                    break;
            }
        }

        // Type "B" maps its states the same way: IDLE, STOPPING and STOPPED show as disconnected,
        // CONNECTING and CONNECTED set the connect flag; other states change nothing.
        if(StrongSwanApplication.getCurrentType().equals("B")){
            switch (MainActivity.getInstance().getStateB()){
                case IDLE:
                case STOPPING:
                case STOPPED:
                    connectButton.setTextColor(getResources().getColor(R.color.disconnect));
                    connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
                    connectButton.setText(getText(R.string.btn_disconnected));
                    StrongSwanApplication.setConnectState(false);
                    break;
                case CONNECTED:
                    connectButton.setTextColor(getResources().getColor(R.color.material_green_700));
                    connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_g));
                    connectButton.setText(getText(R.string.btn_connected));
                    StrongSwanApplication.setConnectState(true);
                    break;
                case CONNECTING:
                    connectButton.setTextColor(getResources().getColor(R.color.warning_text));
                    connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_o));
                    connectButton.setText(getText(R.string.btn_connecting));
                    StrongSwanApplication.setConnectState(true);
                    break;
                default:
                    break;
            }
        }

        return view;
    }

    /**
     * Accessors return the fields set in onCreateView and are null before it has run.
     */
    public AppCompatButton getConnectButton() { return connectButton; }
    public FragmentMain getInstance(){ return fm;}
    public AppCompatButton getGeoButton() {return geoButton;}

    @Override
    public void onResume() {
        super.onResume();
    }
}
