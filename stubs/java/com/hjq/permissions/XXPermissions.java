/* Stand-in for the com.hjq.permissions library (not served by any registry): only the members this app calls. */
package com.hjq.permissions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Permission helpers; the app only opens its system permission settings. */
public final class XXPermissions {

    private XXPermissions() {}

    /** Opens this app's page in the system settings (the general settings if that page is missing). */
    public static void startPermissionActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
