/*
 * Sets up the process before any activity runs. It registers the WeChat and Tencent SDK helpers,
 * installs a VM StrictMode policy with no checks enabled, and turns on WebView cookie acceptance
 * and syncing.
 */
package cc.dormerex.purchaser;

import android.app.Application;
import android.os.StrictMode;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cc.dormerex.purchaser.util.TencentApiUtils;
import cc.dormerex.purchaser.wxapi.WxApiUtils;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();


        WxApiUtils.register(this);

        TencentApiUtils.register(this);

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
    }
}
