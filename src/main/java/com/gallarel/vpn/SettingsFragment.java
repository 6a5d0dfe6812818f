/*
 * Shows a checkbox for personalized consent and stores its state in the shared gdprPrefs. The
 * checkbox, icon and title are made active only when the stored "EEA" flag is true; otherwise they
 * keep their layout defaults. The stored "PERSONALIZED" value, defaulting to true, sets the
 * initial tick, and each change writes it back.
 */
package com.gallarel.vpn;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.strongswan.android.logic.StrongSwanApplication;

public class SettingsFragment extends Fragment {

    private Boolean EEA;

    public static SettingsFragment getFragment(){
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_settings, null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final CheckBox gdprEnabled = v.findViewById(R.id.gdpr_enabled);

        ImageView gdprIcon = v.findViewById(R.id.gdpr_icon);

        TextView gdprTitle = v.findViewById(R.id.gdpr_title);

        // A missing "EEA" key counts as false, so the controls stay inactive.
        EEA = StrongSwanApplication.gdprPrefs.getBoolean("EEA", false);

        if(EEA){
            gdprEnabled.setEnabled(true);
            gdprIcon.setAlpha(1.0f);
            gdprTitle.setTextColor(Color.WHITE);
        }

        // A missing key counts as personalized, so the box starts ticked.
        if (StrongSwanApplication.gdprPrefs.getBoolean("PERSONALIZED", true)) {
            gdprEnabled.setChecked(true);
        }

        gdprEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new checked state is saved with apply(), which writes in the background and
                // does not report failure.
                if(gdprEnabled.isChecked()){
                    Log.d("CHECK", "TRUE");
                    StrongSwanApplication.gdprPrefs.edit().putBoolean("PERSONALIZED", true).apply();
                } else {
                    Log.d("CHECK", "FALSE");
                    StrongSwanApplication.gdprPrefs.edit().putBoolean("PERSONALIZED", false).apply();
                }
            }
        });

    }

}
