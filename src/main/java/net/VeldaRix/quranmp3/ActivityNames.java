/*
 * getCurrentId asks the PackageManager for the activity's manifest entry and takes its label
 * resource. It falls back to the application's label resource when the activity has no label of
 * its own or cannot be found. getName turns such an id into text through the given context's
 * resources.
 */
package net.VeldaRix.quranmp3;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * A screen's id is the string resource of its label in the manifest (the app's label for a
 * screen without one), and its name is that string.
 */
public class ActivityNames {

    public static int getCurrentId(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            return info.labelRes != 0 ? info.labelRes : info.applicationInfo.labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().labelRes;
        }
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
