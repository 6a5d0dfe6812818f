/*
 * Checks how StrongSwanApplication.UpdateList builds the two server lists and picks the current
 * server from each source. The sources are the stub backend on PORT1 or PORT2, the Firebase stub's
 * folder, the cached list in ListPrefs, and the fallback the tests call the asset. Each test seeds
 * the cache through reload, which clears both lists and the selection, runs UpdateList again and
 * waits for a new pick. ids joins each entry's id and type, so order and the split by type show in
 * one string.
 */
package com.gallarel.vpn;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.strongswan.android.logic.StrongSwanApplication;

/** UpdateList through each source in countryUpdate's order, and the selection. */
public class ServerListTest extends TestBase {

    /**
     * Builds one list entry as JSON with every field set; only id and type vary, host is id +
     * ".example" and load is 10.
     */
    private static String entry(String id, String type) {
        return "{\"id\":\"" + id + "\",\"flag\":\"de\",\"country\":\"de\",\"city\":\"Berlin\",\"type\":\"" + type
                + "\",\"host\":\"" + id + ".example\",\"port\":8388,\"ports\":\"500,4500\",\"user\":\"u\","
                + "\"password\":\"p\",\"method\":\"m\",\"load\":10}";
    }

    /**
     * Gives seconds, the unit of the "ts" stored with the cached list; a cache's age is given as
     * now() minus a number of seconds.
     */
    private static long now() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /** The start's own load ends first; then UpdateList runs on this cache and selects anew. */
    private static void reload(String cachedList, long cachedTs) {
        // The first wait lets the load the application started finish, so it can't overwrite the
        // seeded cache or selection afterwards.
        waitFor(() -> StrongSwanApplication.getCurrentCountry() != null);
        StrongSwanApplication.ListPrefs.edit().putString("list", cachedList).putLong("ts", cachedTs).commit();
        StrongSwanApplication.getListA().clear();
        StrongSwanApplication.getListB().clear();
        StrongSwanApplication.setCurrentCountry(null);
        StrongSwanApplication.UpdateList();
        waitFor(() -> StrongSwanApplication.getCurrentCountry() != null);
    }

    private static String ids(List<Country> list) {
        StringBuilder ids = new StringBuilder();
        for (Country c : list) ids.append(c.id).append(c.type).append(' ');
        return ids.toString().trim();
    }

    @Test
    public void backendListSplitsByTypeAndSelectsOfCurrentType() throws Exception {
        startBackend(PORT1);
        reload("", 0);
        // Type sw entries land in list A and ss entries in list B, in the backend's order; the
        // pick comes from B, the current type.
        assertEquals("b1sw b2sw b3sw b4sw", ids(StrongSwanApplication.getListA()));
        assertEquals("b5ss b6ss b7ss b8ss", ids(StrongSwanApplication.getListB()));
        assertEquals("United States", StrongSwanApplication.getListB().get(0).country);
        assertEquals("b7", StrongSwanApplication.getCurrentCountry().id);
    }

    @Test
    public void backendDownUsesSecondUrl() throws Exception {
        // Only PORT2 answers, so the same list must come from the second URL after the first
        // fails.
        startBackend(PORT2);
        reload("", 0);
        assertEquals("b7", StrongSwanApplication.getCurrentCountry().id);
    }

    @Test
    public void bothUrlsDownUseFirebase() {
        // With no backend up, the lists come from the Firebase stub's default folder: f1 to f4 of
        // type sw, and f7 is selected.
        reload("", 0);
        assertEquals("f1sw f2sw f3sw f4sw", ids(StrongSwanApplication.getListA()));
        assertEquals("f7", StrongSwanApplication.getCurrentCountry().id);
    }

    @Test
    public void firebaseMissingUsesStaleCacheElseAsset() {
        // Pointing the Firebase stub at a missing folder makes that source fail. The hour-old
        // cache is then used though stale, and with an empty cache the a-prefixed list is what
        // remains.
        System.setProperty("firebase.storage.dir", "target/no-firebase");
        reload("[" + entry("c1", "ss") + "]", now() - 3600);
        assertEquals("c1", StrongSwanApplication.getCurrentCountry().id);
        reload("", 0);
        assertEquals("a7", StrongSwanApplication.getCurrentCountry().id);
        assertEquals("a1sw a2sw a3sw a4sw", ids(StrongSwanApplication.getListA()));
    }

    @Test
    public void freshCacheSkipsNetworkAndBadEntryIsSkipped() throws Exception {
        startBackend(PORT1, PORT2);
        // Renaming "host" to "hostname" gives an entry without a host, which must be left out of
        // list A.
        String noHost = entry("c3", "sw").replace("\"host\"", "\"hostname\"");
        // A minute-old cache counts as fresh: both backends are up, yet the result is the cached
        // c1 and c2.
        reload("[" + entry("c1", "sw") + "," + noHost + "," + entry("c2", "ss") + "]", now() - 60);
        assertEquals("c1sw", ids(StrongSwanApplication.getListA()));
        assertEquals("c2", StrongSwanApplication.getCurrentCountry().id);
    }

    @Test
    public void oneOrThreeServersStillSelectOne() {
        reload("[" + entry("c1", "ss") + "]", now());
        assertEquals("c1", StrongSwanApplication.getCurrentCountry().id);
        reload("[" + entry("c1", "ss") + "," + entry("c2", "ss") + "," + entry("c3", "ss") + "]", now());
        assertEquals("c2", StrongSwanApplication.getCurrentCountry().id);
        StrongSwanApplication.setCurrentType("A");
        reload("[" + entry("a1", "sw") + "," + entry("a2", "sw") + "," + entry("a3", "sw") + "]", now());
        assertEquals("a2", StrongSwanApplication.getCurrentCountry().id);
    }
}
