/*
 * Sends connect, disconnect and reconnect requests to MainActivity's A or B handlers, picking the
 * handler from StrongSwanApplication's current type string. Connect and reconnect need a current
 * country; without one they call UpdateList and show the server-list error toast instead. After
 * connect or disconnect, a toast also warns when the device has no active network. Instances hold
 * no state, so callers create one per request.
 */
package com.gallarel.vpn.Connection;

import android.widget.Toast;

import com.gallarel.vpn.MainActivity;
import com.gallarel.vpn.R;

import org.strongswan.android.logic.StrongSwanApplication;

public class Connect {


    public void connectVpn() {
        // With no current country nothing is sent to MainActivity; the user only sees the error.
        if(StrongSwanApplication.getCurrentCountry() == null) {
            StrongSwanApplication.UpdateList();
            Toast.makeText(StrongSwanApplication.getContext(), StrongSwanApplication.getContext().getString(R.string.error_servers_list), Toast.LENGTH_SHORT).show();
        } else {
            // The type is compared with "A" and "B" in turn, so any other value reaches neither
            // branch. It must not be null, since equals is called on it.
            if(StrongSwanApplication.getCurrentType().equals("A")) {
                MainActivity.getInstance().connectA(StrongSwanApplication.getCurrentCountry());
            }
            if(StrongSwanApplication.getCurrentType().equals("B")) {
                MainActivity.getInstance().connectB(StrongSwanApplication.getCurrentCountry());
            }

            // This runs after the connect call returns and checks the device network, not the
            // tunnel.
            if (!ConnectionStatus.isConnected(StrongSwanApplication.getContext())) {
                Toast.makeText(StrongSwanApplication.getContext(), StrongSwanApplication.getContext().getString(R.string.error_connection_status), Toast.LENGTH_SHORT).show();
            }
        }


    }

    public void disconnectVpn() {
        if(StrongSwanApplication.getCurrentType().equals("A")) {
            MainActivity.getInstance().disconnectA(true);
        }
        if(StrongSwanApplication.getCurrentType().equals("B")) {
            MainActivity.getInstance().disconnectB(true);
        }

        if (!ConnectionStatus.isConnected(StrongSwanApplication.getContext())) {
            Toast.makeText(StrongSwanApplication.getContext(), StrongSwanApplication.getContext().getString(R.string.error_connection_status), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike connectVpn, no country is passed to the handlers and no network toast is shown.
     */
    public void reconnectVpn() {
        if(StrongSwanApplication.getCurrentCountry() == null) {
            StrongSwanApplication.UpdateList();
            Toast.makeText(StrongSwanApplication.getContext(), StrongSwanApplication.getContext().getString(R.string.error_servers_list), Toast.LENGTH_SHORT).show();
        } else {
            if(StrongSwanApplication.getCurrentType().equals("A")) {
                MainActivity.getInstance().reconnectA();
            }
            if(StrongSwanApplication.getCurrentType().equals("B")) {
                MainActivity.getInstance().reconnectB();
            }

        }
    }


}
