/*
 * Checks for a newer build. The server's update.json is fetched and parsed on an I/O thread, and
 * the result is handled on the main thread. A versionCode above the installed one opens a dialog
 * whose button views apkUrl. Otherwise, and on any failure, a toast appears only for a manual
 * check.
 */
package cc.dormerex.purchaser.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import cc.dormerex.purchaser.MainActivity;

import chihane.utils.App;
import chihane.utils.T;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class Updater {

    private final Context context;

    public Updater(Context context) {
        this.context = context;
    }

    // manual: 由页面主动检查时为 true，此时无论结果都给出提示
    public void checkUpdate(boolean manual) {
        Single.fromCallable(() -> new JSONObject(get(MainActivity.BASE_URL + "/app/android/update.json")))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> {
                    // optInt gives 0 when versionCode is missing, and 0 is never above a real
                    // version. For example, server 2 against installed 1 shows the dialog, while 1
                    // against 1 does not.
                    if (json.optInt("versionCode") > App.versionCode(context)) {
                        String apkUrl = json.optString("apkUrl");
                        new AlertDialog.Builder(context)
                                .setTitle("发现新版本")
                                .setPositiveButton("更新", (dialog, which) -> context.startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))))
                                .show();
                    } else if (manual) {
                        T.showShort(context, "已是最新版本");
                    }
                }, e -> {
                    // Both network errors and bodies that are not valid JSON end up here.
                    if (manual)
                        T.showShort(context, "检查更新失败");
                });
    }

    private static String get(String address) throws Exception {
        try (Scanner scanner = new Scanner(new URL(address).openStream(), "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next returns the whole body
            // as one token.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
