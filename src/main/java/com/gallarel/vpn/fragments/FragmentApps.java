/*
 * Lists installed apps and lets the user choose per-app routing. A checkbox backed by RoutePrefs
 * key "all" switches between two modes. In route-all mode the list is dimmed and its clicks do
 * nothing. In per-app mode, tapping an app toggles its package flag in AppsPrefs and highlights
 * its row. Any change sets the changed flag. On destroy, if MainActivity reports a live VPN, it is
 * reconnected.
 */
package com.gallarel.vpn.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.gallarel.vpn.AdapterAppsList;
import com.gallarel.vpn.AppList;
import com.gallarel.vpn.Connection.Connect;
import com.gallarel.vpn.MainActivity;
import com.gallarel.vpn.R;

import org.strongswan.android.logic.StrongSwanApplication;

public class FragmentApps extends Fragment {

    public RecyclerView recyclerView;
    public AdapterAppsList mAdapter;
    /**
     * Boxed flag set to false in initComponent and to true by either listener. onDestroy unboxes
     * it, so onCreateView must have run first.
     */
    public Boolean changed;

    public FragmentApps() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.getInstance().setTitle(R.string.menu_apps);
        View view = inflater.inflate(R.layout.fragment_apps, container,false);
        initComponent(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void initComponent(View view) {
        changed = false;
        CheckBox cb = view.findViewById(R.id.route_enabled);
        // The default is true, so with no stored value the fragment starts in route-all mode.
        boolean route_all = StrongSwanApplication.RoutePrefs.getBoolean("all", true);

        recyclerView = view.findViewById(R.id.recyclerViewApps);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        //set data and list adapter
        mAdapter = new AdapterAppsList(getContext(),AppList.getInstalledApps());
        recyclerView.setAdapter(mAdapter);

        // The checkbox is set before its listener is attached, so this start-up state neither sets
        // changed nor rewrites the pref.
        if (route_all) {
            cb.setChecked(true);
            recyclerView.setAlpha(0.5f);
            makeNotClickable();
        } else {
            makeClickable();
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changed = true;
                // The state is read from cb rather than isChecked; both hold the new value here.
                if (cb.isChecked()) {
                    Log.d("ROUTE", "TRUE");
                    StrongSwanApplication.RoutePrefs.edit().putBoolean("all", true).apply();
                    recyclerView.setAlpha(0.5f);
                    makeNotClickable();
                } else {
                    Log.d("ROUTE", "FALSE");
                    StrongSwanApplication.RoutePrefs.edit().putBoolean("all", false).apply();
                    recyclerView.setAlpha(1);
                    makeClickable();
                }
            }
        });
    }

    private void makeClickable() {
        // Each click flips the package's AppsPrefs flag, which defaults to false. It then styles
        // the row to match: background resource 0 clears it when the app is turned off, and the
        // enable_app color marks it when turned on.
        mAdapter.setOnItemClickListener(new AdapterAppsList.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AppList app, int pos) {
                changed = true;
                Snackbar.make(view, app.getName(), Snackbar.LENGTH_SHORT).show();
                // The row layout is looked up inside the clicked item view, so only that row
                // changes.
                LinearLayout layout = view.findViewById(R.id.lyt_parent);
                if (StrongSwanApplication.AppsPrefs.getBoolean(app.getPkg(), false)) {
                    StrongSwanApplication.AppsPrefs.edit().putBoolean(app.getPkg(), false).apply();
                    layout.setBackgroundResource(0);
                } else {
                    StrongSwanApplication.AppsPrefs.edit().putBoolean(app.getPkg(), true).apply();
                    layout.setBackgroundColor(getResources().getColor(R.color.enable_app));
                }
            }
        });
        recyclerView.setClickable(true);
    }

    private void makeNotClickable() {
        // Clicks are turned off by installing an empty listener in place of the per-app one.
        mAdapter.setOnItemClickListener(new AdapterAppsList.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AppList app, int pos) {
            }
        });
        recyclerView.setClickable(false);
    }

    @Override
    public void onDestroy() {
        // Reconnect only when the user changed something and a VPN is up. reconnectVpn still shows
        // an error and does nothing if no country is set.
        if(changed) {
            if (MainActivity.getInstance().isConnectedVpn) {
                new Connect().reconnectVpn();
            }
        }
        super.onDestroy();
    }


}
