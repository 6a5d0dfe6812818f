/*
 * Lets the user choose connection type A or B with two switches kept mutually exclusive. The
 * choice is stored in ConnType keys "type_a" and "type_b". On load, the stored pair is reduced so
 * exactly one is true, defaulting to B. Turning one switch on turns the other off and disconnects
 * and unbinds the other type's service. It then binds its own service, sets the current type and
 * picks a random country. Turning off the only checked switch turns it back on.
 */
package com.gallarel.vpn.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.gallarel.vpn.MainActivity;
import com.gallarel.vpn.R;
import com.gallarel.vpn.tools.countryUpdate;

import org.strongswan.android.logic.StrongSwanApplication;

public class FragmentConnection extends Fragment {

    public SwitchCompat switch_a;
    public SwitchCompat switch_b;
    public Boolean type_a;
    public Boolean type_b;

    public FragmentConnection() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.getInstance().setTitle(R.string.menu_connection);
        View view = inflater.inflate(R.layout.fragment_connection, container,false);
        initComponent(view);
        return view;
    }

    private void initComponent(View view) {

        switch_a = view.findViewById(R.id.switch_type_a);
        switch_b = view.findViewById(R.id.switch_type_b);

        // The defaults are B true and A false, so with nothing stored the fragment starts on B.
        type_b = StrongSwanApplication.ConnType.getBoolean("type_b", true);
        type_a = StrongSwanApplication.ConnType.getBoolean("type_a", false);

        // Neither stored as true: fall back to B and save both keys.
        if (!type_a && !type_b) {
            type_a = false;
            type_b = true;
            StrongSwanApplication.ConnType.edit().putBoolean("type_b", type_b).apply();
            StrongSwanApplication.ConnType.edit().putBoolean("type_a", type_a).apply();
            switch_a.setChecked(false);
            switch_b.setChecked(true);
        }

        // If both are stored as true, A wins. Clearing type_b here makes the B block below skip.
        if (type_a) {
            type_b = false;
            StrongSwanApplication.ConnType.edit().putBoolean("type_b", type_b).apply();
            switch_b.setChecked(false);
            switch_a.setChecked(true);
        }

        if (type_b) {
            type_a = false;
            StrongSwanApplication.ConnType.edit().putBoolean("type_a", type_a).apply();
            switch_a.setChecked(false);
            switch_b.setChecked(true);
        }

        // Listeners are attached only after the start-up state is set, so those setChecked calls
        // bind no service.
        switch_a.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    type_b = false;
                    StrongSwanApplication.ConnType.edit().putBoolean("type_b", type_b).apply();
                    StrongSwanApplication.ConnType.edit().putBoolean("type_a", true).apply();
                    // This fires B's listener with false. A is already checked at that point, so
                    // B's else branch does nothing.
                    switch_b.setChecked(false);
                    // B is disconnected and unbound before A is bound. The current type is set to
                    // "A" before selectRandomCountry is called.
                    MainActivity.getInstance().disconnectB(false);
                    MainActivity.getInstance().unbindServiceB();
                    MainActivity.getInstance().bindServiceA();
                    StrongSwanApplication.setCurrentType("A");
                    new countryUpdate().selectRandomCountry();

                }
                else {
                    // Keeps one switch always on. A switch does not call its listener again from
                    // inside it, so setChecked(true) only turns A back on.
                    if(!switch_b.isChecked()){
                        type_a = true;
                        StrongSwanApplication.ConnType.edit().putBoolean("type_a", true).apply();
                        switch_a.setChecked(true);
                    }
                }
            }
        });
          switch_b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                  if (isChecked) {
                      type_a = false;
                      StrongSwanApplication.ConnType.edit().putBoolean("type_a", false).apply();
                      StrongSwanApplication.ConnType.edit().putBoolean("type_b", true).apply();
                      // Mirror of A: this fires A's listener with false, which does nothing
                      // because B is already checked.
                      switch_a.setChecked(false);
                      MainActivity.getInstance().disconnectA(false);
                      MainActivity.getInstance().unbindServiceA();
                      MainActivity.getInstance().bindServiceB();
                      // The type is set before a random country is picked, as in A's branch.
                      StrongSwanApplication.setCurrentType("B");
                      new countryUpdate().selectRandomCountry();
                  }
                  else {
                      // Same as for A: turning B off alone only turns it back on.
                      if(!switch_a.isChecked()){
                          type_b = true;
                          StrongSwanApplication.ConnType.edit().putBoolean("type_b", true).apply();
                          switch_b.setChecked(true);
                      }
                  }
              }
          });

    }

}
