/*
 * Drives MainActivity under Robolectric to check each screen reached from the main one, and the
 * way back. Each test starts with launch() from TestBase, which waits until a server is selected.
 * It then clicks views by id and lets the main looper run. Where work finishes off the looper,
 * such as backend loads, flag fetches and fragment swaps, it polls with waitFor instead. shown()
 * reads whichever fragment fills the main frame, and row() forces a layout so a RecyclerView row
 * exists to inspect. The engine is observed only through the log lines of the ShadowsocksService
 * stub, counted by opens().
 */
package com.gallarel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gallarel.vpn.fragments.FragmentCountry;
import com.gallarel.vpn.fragments.FragmentHelp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.logic.StrongSwanApplication;

/** The screens opened from FragmentMain, and the way back. */
public class ScreensTest extends TestBase {

    /**
     * Gives the fragment now in the main frame; tests compare its tag with "Main" to know the main
     * screen is back.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    /**
     * RecyclerView creates view holders only during layout, so the list is measured and laid out
     * at a fixed 720x1280 before the holder is asked for. Without that,
     * findViewHolderForAdapterPosition gives null and reading itemView throws. A position past
     * what fits in 1280 px would also give null.
     */
    private View row(int id, int position) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void startShowsMainWithTheSelectedServer() {
        activity = launch();
        Country server = StrongSwanApplication.getCurrentCountry();
        // The fragment in the main frame must be the one tagged Main, so the start shows the main
        // screen with nothing over it.
        assertEquals(shown(), activity.getSupportFragmentManager().findFragmentByTag("Main"));
        assertEquals(server.country + "\n" + server.city, text(R.id.main_connect_button_text));
    }

    @Test
    public void serversScreenListsCurrentTypeAndTapConnects() throws Exception {
        activity = launch();
        // The expected first row (Brazil, Sao Paulo, 10% load) comes from the list the stub
        // backend on PORT1 serves.
        startBackend(PORT1);
        click(R.id.main_button_geo);
        assertEquals("Servers", activity.getTitle());
        View first = row(R.id.recyclerView, 0);
        assertEquals("Brazil", ((TextView) first.findViewById(R.id.name)).getText());
        assertEquals("Sao Paulo", ((TextView) first.findViewById(R.id.description)).getText());
        assertEquals("10%", ((TextView) first.findViewById(R.id.load)).getText());
        // The image loader fetches the flag off the main thread and sets it later from the main
        // looper, so its arrival is polled rather than asserted at once.
        waitFor(() -> ((ImageView) first.findViewById(R.id.image)).getDrawable() != null);

        // Tapping a row must switch back to Main and open the engine on that server: the last
        // ShadowsocksService line is the open of the tapped server's host and port.
        first.findViewById(R.id.lyt_parent).performClick();
        waitFor(() -> "Main".equals(shown().getTag()));
        assertEquals("Brazil\nSao Paulo", text(R.id.main_connect_button_text));
        assertTrue(lastLog("ShadowsocksService").startsWith("open br-ss.firebase.example:8388"));
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        activity = launch();
        startBackend(PORT1);
        click(R.id.main_button_geo);
        // Clearing the list prefs drops the cached list, so the refresh can't be answered from a
        // fresh cache. The wait holds until list B starts with b5, the backend's first type-B
        // entry.
        StrongSwanApplication.ListPrefs.edit().clear().commit();
        ((FragmentCountry) shown()).onRefresh();
        waitFor(() -> StrongSwanApplication.getListB().get(0).id.equals("b5"));
        assertEquals("United States", ((TextView) row(R.id.recyclerView, 0).findViewById(R.id.name)).getText());
    }

    @Test
    public void geoWithoutServerWarns() {
        activity = launch();
        // With no selected server, tapping the geo button must stay on Main and show the list
        // error toast instead of opening the servers screen.
        StrongSwanApplication.setCurrentCountry(null);
        click(R.id.main_button_geo);
        assertEquals(activity.getString(R.string.error_servers_list), ShadowToast.getTextOfLatestToast());
        assertEquals("Main", shown().getTag());
    }

    @Test
    public void loadColourBands() {
        activity = launch();
        List<Country> servers = new ArrayList<>();
        // Loads of 50, 51, 75 and 76 sit on both sides of each band edge. 50 must show the success
        // colour, 51 and 75 the warning colour, and 76 the disconnect colour, so the bands change
        // above 50 and above 75.
        for (int load : new int[] {50, 51, 75, 76}) {
            Country c = new Country();
            c.load = load;
            servers.add(c);
        }
        AdapterCountryList adapter = new AdapterCountryList(activity, servers);
        int[] colours = {R.color.success_text, R.color.warning_text, R.color.warning_text, R.color.disconnect};
        for (int i = 0; i < 4; i++) {
            // Each holder is created and bound by hand with a bare FrameLayout as parent, so no
            // RecyclerView or layout pass is needed; position i matches colours[i].
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, i);
            TextView load = holder.itemView.findViewById(R.id.load);
            assertEquals(activity.getColor(colours[i]), load.getCurrentTextColor());
        }
    }

    @Test
    public void appsScreenTogglesAppsOnlyWithRouteAllOff() {
        // The package goes into the shadow package manager before launch, so it shows in the apps
        // list as row 0.
        install("com.example.mail", "Mail");
        activity = launch();
        click(R.id.main_button_apps);
        // Route all starts checked; while it is, tapping an app row must store nothing for that
        // package.
        assertTrue(((CheckBox) activity.findViewById(R.id.route_enabled)).isChecked());
        row(R.id.recyclerViewApps, 0).performClick();
        assertEquals(false, StrongSwanApplication.AppsPrefs.contains("com.example.mail"));

        // Unchecking route all turns on per-app choice. The first tap stores true and paints the
        // row in enable_app; the second stores false and removes the background.
        click(R.id.route_enabled);
        View mail = row(R.id.recyclerViewApps, 0);
        assertEquals("Mail", ((TextView) mail.findViewById(R.id.name)).getText());
        mail.performClick();
        assertEquals(true, StrongSwanApplication.AppsPrefs.getBoolean("com.example.mail", false));
        assertEquals(activity.getColor(R.color.enable_app), ((ColorDrawable) mail.getBackground()).getColor());
        mail.performClick();
        assertEquals(false, StrongSwanApplication.AppsPrefs.getBoolean("com.example.mail", true));
        assertNull(mail.getBackground());
    }

    /** Opens the apps screen, maybe toggles route all, goes back: how many times did the engine open? */
    private int opensAfterLeavingApps(boolean connected, boolean change) {
        activity = launch();
        // Counts are relative to the log before this launch, since log lines pile up within a test
        // and a test may call this twice.
        int before = opens();
        // The connect click opens the engine once, so a connected run starts from one open.
        if (connected) click(R.id.main_connect_button);
        click(R.id.main_button_apps);
        if (change) click(R.id.route_enabled);
        activity.onBackPressed();
        // The count is read only after Main shows again, so opens done on the way back are
        // included.
        waitFor(() -> "Main".equals(shown().getTag()));
        return opens() - before;
    }

    private static int opens() {
        // Counts only ShadowsocksService lines beginning with "open", which the stub's start
        // writes; "close" lines are ignored.
        int opens = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShadowsocksService")) {
            if (item.msg.startsWith("open")) opens++;
        }
        return opens;
    }

    @Test
    public void leavingAppsReconnectsAfterAChangeWhileConnected() {
        // Connected and route all changed gives one open for the connect and one more on leaving
        // apps. The reopen is given an empty app list (not null, which logs "all"), since no app
        // was chosen.
        assertEquals(2, opensAfterLeavingApps(true, true));
        assertTrue(lastLog("ShadowsocksService").endsWith(" apps []"));
    }

    @Test
    public void leavingAppsKeepsTheTunnelWithoutChangeOrConnection() {
        // Connected without a change yields only the connect's open, and a change while
        // disconnected opens nothing, so leaving apps reopens only when both hold.
        assertEquals(1, opensAfterLeavingApps(true, false));
        assertEquals(0, opensAfterLeavingApps(false, true));
    }

    @Test
    public void connectionScreenSwitchesTypeAndBack() {
        activity = launch();
        click(R.id.main_button_connection);
        SwitchCompat a = activity.findViewById(R.id.switch_type_a);
        SwitchCompat b = activity.findViewById(R.id.switch_type_b);
        assertTrue(b.isChecked() && !a.isChecked());
        // The switch of the current type can't be turned off directly; it springs back on, so one
        // type is always chosen.
        b.setChecked(false);
        assertTrue(b.isChecked());

        // Turning A on binds engine A (waited for through getServiceA), turns B off, stores type_a
        // in ConnType and moves the selection to a server of type sw.
        a.setChecked(true);
        waitFor(() -> activity.getServiceA() != null);
        assertEquals(false, b.isChecked());
        assertEquals("A", StrongSwanApplication.getCurrentType());
        assertEquals("sw", StrongSwanApplication.getCurrentCountry().type);
        assertEquals(true, StrongSwanApplication.ConnType.getBoolean("type_a", false));

        // Switching back to B releases engine A and selects an ss server again; back on Main, the
        // button shows that new selection.
        b.setChecked(true);
        assertNull(activity.getServiceA());
        assertEquals("ss", StrongSwanApplication.getCurrentCountry().type);
        activity.onBackPressed();
        waitFor(() -> "Main".equals(shown().getTag()));
        Country server = StrongSwanApplication.getCurrentCountry();
        assertEquals(server.country + "\n" + server.city, text(R.id.main_connect_button_text));
    }

    @Test
    public void helpFromTheMenuAndBackTwiceLeaves() {
        activity = launch();
        // A RoboMenu stands in for the options menu, so the activity's own onCreateOptionsMenu
        // fills it and item 0 can be selected directly.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Help", menu.getItem(0).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0));
        waitFor(() -> shown() instanceof FragmentHelp);
        assertEquals("Help", activity.getTitle());
        assertEquals(activity.getString(R.string.help_text), ((TextView) shown().getView()).getText().toString());
        // The first back leaves Help for Main; the second, from Main, finishes the activity.
        activity.onBackPressed();
        waitFor(() -> "Main".equals(shown().getTag()));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
