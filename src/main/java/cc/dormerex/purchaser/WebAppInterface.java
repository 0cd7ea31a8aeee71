/*
 * Provides the native methods that page scripts call through the NativeApi object: WeChat login,
 * sharing and payment, Tencent sharing, speech, barcode scanning, update checks, cache clearing
 * and the app version. Bridge calls arrive off the main thread, so the methods that start
 * activities or touch the WebView first post their work to it. Scan results do not come back here:
 * QrCaptureActivity returns to the hosting activity, which passes them to the named JavaScript
 * callback.
 */
package cc.dormerex.purchaser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cc.dormerex.purchaser.util.NumberSpeaker;
import cc.dormerex.purchaser.util.TencentApiUtils;
import cc.dormerex.purchaser.util.Updater;
import cc.dormerex.purchaser.wxapi.WxApiUtils;

import chihane.utils.T;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class WebAppInterface {

    private final Activity activity;
    private final WebView webView;
    /**
     * Created on the first speak call and reused for every later call.
     */
    private NumberSpeaker speaker;

    public WebAppInterface(Activity context, WebView webView) {
        this.activity = context;
        this.webView = webView;
    }

    @JavascriptInterface
    public void wxLogin(boolean bind) {
        WxApiUtils.login(activity, bind);
    }

    @JavascriptInterface
    public void speak(String text) {
        if (speaker == null)
            speaker = new NumberSpeaker(activity);
        speaker.speak(text);
    }

    @JavascriptInterface
    public void scanQrString(final String callbackJsName) {
        // A null hint leaves the scanner's default prompt in place.
        scanQrString(callbackJsName, null);
    }
    @JavascriptInterface
    public void scanQrString(final String callbackJsName, final String hint) {
        // The permission request and activity start are posted to the main thread. The result
        // reaches the hosting activity's onActivityResult under REQUEST_CODE_SCAN_QR_CODE,
        // together with the callback name.
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            final RxPermissions rxPermission = new RxPermissions(activity);
            rxPermission.request(Manifest.permission.CAMERA)
                    .subscribe((granted) -> {
                        if (granted) {
                            Intent intent = new Intent(activity, QrCaptureActivity.class);
                            intent.putExtra(QrCaptureActivity.EXTRA_CALLBACK, callbackJsName);
                            intent.putExtra(QrCaptureActivity.EXTRA_HINT, hint);
                            activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_SCAN_QR_CODE);
                        } else {
                            // Oops permission denied
                            T.showShort(activity, "条码扫描需要提供相机权限");
                        }
                    });
        });
    }


    @JavascriptInterface
    public void shareUrlToSession(String url, String title, String description) {
        // The launcher icon is decoded on every call and used as the share thumbnail. Session and
        // timeline sharing differ only in the scene constant.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
        WxApiUtils.shareUrl(url, title, description, bitmap, SendMessageToWX.Req.WXSceneSession);
    }

    @JavascriptInterface
    public void shareUrlToTimeline(String url, String title, String description) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
        WxApiUtils.shareUrl(url, title, description, bitmap, SendMessageToWX.Req.WXSceneTimeline);
    }

    @JavascriptInterface
    public void shareUrlToQq(String url, String title, String description) {
        // QQ and Qzone sharing differ only in the last argument passed to
        // TencentApiUtils.shareUrl.
        TencentApiUtils.shareUrl(activity, url, title, description, 1);
    }

    @JavascriptInterface
    public void shareUrlToQzone(String url, String title, String description) {
        TencentApiUtils.shareUrl(activity, url, title, description, 2);
    }

    @JavascriptInterface
    public void wxPay(String jsonStr) {
        // The JSON string from the page is passed on unchanged.
        WxApiUtils.pay(jsonStr);
    }

    @JavascriptInterface
    public void checkUpdate() {
        new Updater(activity).checkUpdate(true);
    }

    @JavascriptInterface
    public void clearCache(boolean includeDiskFiles) {
        // WebView methods must run on its UI thread, so the clear is posted there. When the flag
        // is true, disk-cached files are also removed.
        AndroidSchedulers.mainThread()
                .scheduleDirect(() -> webView.clearCache(includeDiskFiles));
    }

    @JavascriptInterface
    public int appVersion() {
        // Returns the installed app's version code to the page as a number.
        return chihane.utils.App.versionCode(activity);
    }
}
