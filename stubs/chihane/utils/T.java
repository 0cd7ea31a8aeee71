// Replacement for the chihane utility library, which no registry serves.
package chihane.utils;

import android.content.Context;
import android.widget.Toast;

public class T {

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
