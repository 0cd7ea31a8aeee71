/*
 * Keeps one QQ SDK instance in a static field and sends web-page shares through it, so register
 * must run before shareUrl. The Bundle carries the default share type, title, summary and target
 * URL.
 */
package cc.dormerex.purchaser.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import cc.dormerex.purchaser.R;

import com.tencent.connect.share.QQShare;
import com.tencent.tauth.Tencent;

public class TencentApiUtils {

    public static Tencent api;

    public static void register(Context context) {
        api = Tencent.createInstance(context.getString(R.string.qq_app_id), context);
    }

    // type: 1 QQ, 2 QQ空间
    public static void shareUrl(Activity activity, String url, String title, String description, int type) {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, description);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        // Only type 2 goes to Qzone; any other value, not just 1, shares to QQ.
        if (type == 2)
            api.shareToQzone(activity, params, null);
        else
            api.shareToQQ(activity, params, null);
    }
}
