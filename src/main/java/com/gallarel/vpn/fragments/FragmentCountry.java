/*
 * Lists the servers for the current connection type and connects to the one tapped. Tapping a row
 * stores it as the current country, calls Connect.connectVpn and replaces mainFrame with
 * FragmentMain. Swipe-to-refresh calls UpdateList, then rebuilds the adapter and click handler the
 * same way, with a fade transition.
 */
package com.gallarel.vpn.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gallarel.vpn.AdapterCountryList;
import com.gallarel.vpn.Connection.Connect;
import com.gallarel.vpn.Country;
import com.gallarel.vpn.MainActivity;
import com.gallarel.vpn.R;

import org.strongswan.android.logic.StrongSwanApplication;

public class FragmentCountry extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public RecyclerView recyclerView;
    public AdapterCountryList mAdapter;
    public SwipeRefreshLayout mSwipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.getInstance().setTitle(R.string.menu_servers);
        View view = inflater.inflate(R.layout.fragment_country, container,false);


        initComponent(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void initComponent(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        //set data and list adapter


        mAdapter = new AdapterCountryList(getContext(), StrongSwanApplication.getListB());
            if(StrongSwanApplication.ConnType.getBoolean("type_a", false)) {
                mAdapter = new AdapterCountryList(getContext(), StrongSwanApplication.getListA());
            }
            if(StrongSwanApplication.ConnType.getBoolean("type_b", false)) {
                mAdapter = new AdapterCountryList(getContext(), StrongSwanApplication.getListB());
            }
        recyclerView.setAdapter(mAdapter);

        // on item list clicked
         mAdapter.setOnItemClickListener(new AdapterCountryList.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Country country, int pos) {
                // The country must be set before connectVpn, which reads it and shows an error if
                // it is null.
                StrongSwanApplication.setCurrentCountry(country);
                new Connect().connectVpn();
                // The fragment manager is null when the fragment is detached; then the connection
                // is still started but the screen is not swapped.
                if(getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().replace(R.id.mainFrame, new FragmentMain(), "Main").commit();
                }
            }
        });

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        // The lists are read as soon as UpdateList returns, and the spinner is cleared at the end
        // of this same call.
        StrongSwanApplication.UpdateList();

        // Unlike initComponent there is no B fallback here. If neither flag is true, the old
        // adapter is kept and only its click listener is replaced.
        if(StrongSwanApplication.ConnType.getBoolean("type_a", false)) {
            mAdapter = new AdapterCountryList(getContext(), StrongSwanApplication.getListA());
        }
        if(StrongSwanApplication.ConnType.getBoolean("type_b", false)) {
            mAdapter = new AdapterCountryList(getContext(), StrongSwanApplication.getListB());
        }

        mAdapter.setOnItemClickListener(new AdapterCountryList.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Country country, int pos) {
                StrongSwanApplication.setCurrentCountry(country);
                new Connect().connectVpn();
                if(getFragmentManager() != null) {

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.mainFrame, new FragmentMain(), "Main").commit();
                }
            }
        });


        // The adapter is attached after its listener is set, so rows are clickable as soon as they
        // appear.
        recyclerView.setAdapter(mAdapter);
        mSwipeRefreshLayout.setRefreshing(false);
    }

}
