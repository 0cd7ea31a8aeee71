// Replacement for the chihane utility library, which no registry serves.
package chihane.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class App {

    public static int versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
