// Stand-in for the bandwidth-sharing SDK (its core is not served here): the host app's name and
// icon from the package manager, and toasts.
package com.norreren.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

final class AppResources {

    private AppResources() {
    }

    static CharSequence getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }

    static Drawable getAppIcon(Context context) {
        return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    }

    static Toast makeToast(Context context, int resId) {
        return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
    }
}
