/*
 * Shows the static help layout and sets the activity title to the help menu entry. It holds no
 * state and sets no listeners, so nothing needs restoring when the fragment is recreated.
 */
package com.gallarel.vpn.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gallarel.vpn.MainActivity;
import com.gallarel.vpn.R;

import org.jetbrains.annotations.NotNull;

public class FragmentHelp extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.getInstance().setTitle(R.string.menu_help);
        return inflater.inflate(R.layout.fragment_help, container,false);
    }
}
