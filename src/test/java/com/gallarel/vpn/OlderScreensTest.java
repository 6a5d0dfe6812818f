/*
 * Tests SettingsFragment and CountryFragment, which are framework android.app.Fragment classes.
 * For that reason host adds them with the activity's getFragmentManager under the tag Older, not
 * with the support manager. The settings tests check how the GDPR row looks and what it stores,
 * both outside and inside the EEA. The country test feeds in a JSON list and follows a tap through
 * to engine A, and the consent test clicks each of the two dialog items.
 */
package com.gallarel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.strongswan.android.logic.StrongSwanApplication;

/** SettingsFragment and CountryFragment hosted in mainFrame, and the consent dialog. */
public class OlderScreensTest extends TestBase {

    private void host(Fragment fragment) {
        activity = launch();
        activity.getFragmentManager().beginTransaction().add(R.id.mainFrame, fragment, "Older").commit();
        // Runs the add at once, so the fragment's views can be found straight after.
        activity.getFragmentManager().executePendingTransactions();
    }

    @Test
    public void settingsOutsideEeaKeepsLayoutStateAndStoresToggles() {
        host(SettingsFragment.getFragment());
        CheckBox box = activity.findViewById(R.id.gdpr_enabled);
        // With no stored EEA flag, the box starts checked and enabled, the icon is half
        // transparent and the title is not white.
        assertTrue(box.isChecked() && box.isEnabled());
        assertEquals(0.5f, activity.findViewById(R.id.gdpr_icon).getAlpha(), 0);
        assertTrue(((TextView) activity.findViewById(R.id.gdpr_title)).getCurrentTextColor() != Color.WHITE);
        // Each click flips PERSONALIZED. The two reads use opposite defaults, which shows that the
        // value was actually written.
        box.performClick();
        assertEquals(false, StrongSwanApplication.gdprPrefs.getBoolean("PERSONALIZED", true));
        box.performClick();
        assertEquals(true, StrongSwanApplication.gdprPrefs.getBoolean("PERSONALIZED", false));
    }

    @Test
    public void settingsInEeaHighlightsAndShowsStoredChoice() {
        // Inside the EEA, a stored choice of false is shown unchecked, with a fully opaque icon
        // and a white title.
        StrongSwanApplication.gdprPrefs.edit().putBoolean("EEA", true).putBoolean("PERSONALIZED", false).commit();
        host(SettingsFragment.getFragment());
        assertEquals(false, ((CheckBox) activity.findViewById(R.id.gdpr_enabled)).isChecked());
        assertEquals(1f, activity.findViewById(R.id.gdpr_icon).getAlpha(), 0);
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.gdpr_title)).getCurrentTextColor());
    }

    @Test
    public void countryListSkipsBadPortAndTapConnects() {
        // Three entries: de with ports "500,4500", fr with "500, 4500" containing a space, and it
        // with "443". Only fr is dropped, so two rows remain, row 1 is Italy, and de's level 2
        // maps to img_signal02.
        String json = "[{\"id\":\"1\",\"flag\":\"https://127.0.0.1:8443/flags/de.png\",\"name\":\"de\",\"level\":\"2\","
                + "\"host\":\"de.old.example\",\"user\":\"u1\",\"password\":\"p1\",\"ports\":\"500,4500\"},"
                + "{\"id\":\"2\",\"flag\":\"\",\"name\":\"fr\",\"level\":\"5\",\"host\":\"fr.old.example\","
                + "\"user\":\"u2\",\"password\":\"p2\",\"ports\":\"500, 4500\"},"
                + "{\"id\":\"3\",\"flag\":\"\",\"name\":\"it\",\"level\":\"9\",\"host\":\"it.old.example\","
                + "\"user\":\"u3\",\"password\":\"p3\",\"ports\":\"443\"}]";
        StrongSwanApplication.setCurrentType("A");
        host(CountryFragment.getFragment(json));
        ListView list = activity.findViewById(R.id.lv_countries);
        assertEquals(2, list.getAdapter().getCount());
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.title);
        assertEquals("Italy", title.getText());
        assertEquals(R.drawable.img_signal02, shadowOf(((ImageView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.level)).getDrawable()).getCreatedFromResId());

        // Tapping Italy makes it the current server, and after idle it is opened on engine A with
        // its single port. The older fragment then goes away, and the main button shows the
        // country name.
        list.performItemClick(null, 1, 1);
        assertEquals("it.old.example", StrongSwanApplication.getCurrentCountry().host);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("open it.old.example ports [443] user u3 password p3 apps all", lastLog("VpnStateService"));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("Older") == null);
        assertEquals("Italy\n", text(R.id.main_connect_button_text));
    }

    private void choose(int item) {
        activity = launch();
        new ConfirmDialog().showConfirmDialog(activity);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog offers exactly two items, and a click on either one marks the question as
        // answered.
        assertEquals(2, dialog.getItems().length);
        dialog.clickOnItem(item);
        assertTrue(StrongSwanApplication.gdprPrefs.getBoolean("answered", false));
    }

    @Test
    public void consentChoicesAreStored() {
        // Item 0 stores PERSONALIZED as true, and item 1 stores it as false.
        choose(0);
        assertEquals(true, StrongSwanApplication.gdprPrefs.getBoolean("PERSONALIZED", false));
        choose(1);
        assertEquals(false, StrongSwanApplication.gdprPrefs.getBoolean("PERSONALIZED", true));
    }
}
