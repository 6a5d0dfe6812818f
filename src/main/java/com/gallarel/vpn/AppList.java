/*
 * Holds an installed app's label, icon, package name and a Boolean status, and builds lists of
 * these records. The status is read from StrongSwanApplication.AppsPrefs under the package name
 * and is false when the key is absent. getInstalledApps scans every installed package but skips
 * this app's own package and anything isSystemPackage reports as system. getEnabled repeats that
 * scan and keeps only the entries whose pref is true.
 */
package com.gallarel.vpn;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.strongswan.android.logic.StrongSwanApplication;

public class AppList {
    public String name;
    public Drawable icon;
    public Boolean status;
    public String pkg;

    public AppList(String name, Drawable icon, Boolean status, String pkg) {
        this.name = name;
        this.icon = icon;
        this.status = status;
        this.pkg = pkg;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Boolean getStatus() {
        return status;
    }

    public String getPkg() {
        return pkg;
    }

    public static List<AppList> getInstalledApps() {
        List<AppList> res = new ArrayList<AppList>();
        List<PackageInfo> packs = StrongSwanApplication.getContext().getPackageManager().getInstalledPackages(0);

        for(int i=0;i<packs.size();i++) {
            PackageInfo p = packs.get(i);
            // The app's own package is left out, so it never appears in the list.
            if (p.applicationInfo.packageName.equals(StrongSwanApplication.getContext().getPackageName())) continue;
            if (isSystemPackage(p)) continue;
            String name = p.applicationInfo.loadLabel(StrongSwanApplication.getContext().getPackageManager()).toString();
            Drawable icon = p.applicationInfo.loadIcon(StrongSwanApplication.getContext().getPackageManager());
            String pkg = p.applicationInfo.packageName;

            // The log tag is the app label and the message is the stored pref value.
            Log.d(name, String.valueOf(StrongSwanApplication.AppsPrefs.getBoolean(pkg, false)));

            res.add(new AppList(name, icon, StrongSwanApplication.AppsPrefs.getBoolean(pkg, false), pkg));
        }
        return res;
    }

    public static List<AppList> getEnabled() {
        List<AppList> all_apps = getInstalledApps();
        List<AppList> res = new ArrayList<AppList>();

        for(int i=0;i<all_apps.size();i++) {
            String pkg = all_apps.get(i).getPkg();
            // The pref is read again here instead of using the status captured during the scan,
            // and each match is copied into a new AppList.
            if(StrongSwanApplication.AppsPrefs.getBoolean(pkg, false))
                res.add(new AppList(all_apps.get(i).getName(), all_apps.get(i).getIcon(), all_apps.get(i).getStatus(), all_apps.get(i).getPkg()));
        }
        return res;
    }

    public static boolean isSystemPackage(PackageInfo pkgInfo) {
        List<String> exceptions = Arrays.asList(
                "com.android.chrome",
                "com.google.android.youtube");
        // A package counts as system only when FLAG_SYSTEM is set and the package is not one of
        // the two exceptions. For example, a preinstalled com.android.chrome returns false and so
        // still appears in the list.
        return !exceptions.contains(pkgInfo.applicationInfo.packageName) && (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
