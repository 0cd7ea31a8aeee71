/*
 * Hosts the purchasing site in one WebView and links it to native features. onCreate reads the
 * server base URL from preferences into the shared static URL fields, then configures the WebView
 * with JavaScript, a custom user agent and WebAppInterface exposed as NativeApi, and loads the
 * home page. Data comes back into the page by two paths: WeChat login events arrive over EventBus
 * and become an OAuth URL, and scanner results from QrCaptureActivity arrive in onActivityResult
 * and are passed to a JavaScript callback. The nested client classes decide which navigations stay
 * in the WebView, and they show an error layout while the first page has not loaded.
 */
package cc.dormerex.purchaser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import cc.dormerex.purchaser.util.TencentApiUtils;
import cc.dormerex.purchaser.util.Updater;
import cc.dormerex.purchaser.wxapi.WXEntryActivity;

import chihane.utils.Network;
import chihane.utils.Prefs;
import chihane.utils.T;

import com.alipay.sdk.app.PayTask;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity {


    private static final String DEFAULT_BASE_URL = "https://purchase.shop.example";
    /**
     * Public and static so other classes can build URLs from it. onCreate overwrites it with the
     * saved server address, so anything read before the activity is created sees the default.
     */
    public static String BASE_URL = DEFAULT_BASE_URL;
    /**
     * Set once at class load from the default. onCreate recomputes both page URLs after BASE_URL
     * changes, so the three fields must be updated together.
     */
    public static String URL_HOME = BASE_URL + "/caigou/home";
    public static String URL_LOGIN = BASE_URL + "/login";

    /**
     * Request code that WebAppInterface.scanQrString passes to startActivityForResult and that
     * onActivityResult matches.
     */
    public static final int REQUEST_CODE_SCAN_QR_CODE = 1638;

    private FrameLayout frameLayoutHomeError;

    private WebView webView;
    /**
     * Becomes true after the first page finishes without a host-lookup error. From then on the
     * WebView client stops showing or hiding the error layout.
     */
    private boolean homeLoaded = false;

    /**
     * Time in milliseconds of the last Back press that showed the exit hint; 0 means no press yet.
     */
    private long lastExitTimeStamp = 0;

    /**
     * Keys still expected in the hidden key sequence. When the list is empty, the sequence
     * restarts at the next key press.
     */
    private List<Integer> keyRecord = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered here and unregistered in onDestroy so that onWxLoggedIn receives login events
        // while the activity exists.
        EventBus.getDefault().register(this);


        String base_url = Prefs.get(this, "350EB9", "");
        // A missing or empty saved address falls back to the default, and both page URLs are then
        // rebuilt from the chosen base.
        BASE_URL = TextUtils.isEmpty(base_url) ? DEFAULT_BASE_URL : base_url;
        URL_HOME = BASE_URL + "/caigou/home";
        URL_LOGIN = BASE_URL + "/login";

        /* WebView */
        webView = findViewById(R.id.webView);
        initWebView(webView);

        frameLayoutHomeError = findViewById(R.id.frameLayoutHomeError);
        // The error layout starts visible when there is no connection. Otherwise the WebView
        // client shows it only on host-lookup failures before the first load.
        frameLayoutHomeError.setVisibility(Network.connected(this) ? View.GONE : View.VISIBLE);
        findViewById(R.id.buttonRefresh).setOnClickListener(v -> {
            if (!Network.connected(this)) {
                T.showShort(this, "网络已断开，请检查连接");
                return;
            }
            // Reloads whatever URL the WebView currently holds, which may be the home page that
            // failed to load.
            webView.loadUrl(webView.getUrl());
        });

        /* 开始 */
        webView.loadUrl(URL_HOME);
        // Runs the update check at startup with false; the JavaScript checkUpdate bridge calls the
        // same check with true.
        new Updater(this).checkUpdate(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(WebView webView) {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        String userAgent = ws.getUserAgentString();
        ws.setUserAgentString(userAgent + ";dormerex:app, dormerex:cgapp, dormerex:androidcgapp");
        ws.setDefaultTextEncodingName("GBK");
        ws.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClientImpl());
        webView.setWebChromeClient(new WebChromeClientImpl());
        // Exposes WebAppInterface to page scripts as the global NativeApi. The interface keeps a
        // reference to this WebView so it can run work on it.
        webView.addJavascriptInterface(new WebAppInterface(this, webView), "NativeApi");
    }

    /**
     * Handles the login event posted on the default EventBus by building the OAuth URL on the
     * current BASE_URL. For example, code abc, state s and bind true produce
     * /login/oauth?mode=caigounew&code=abc&state=s&bind=true.
     */
    @Subscribe
    public void onWxLoggedIn(WXEntryActivity.OnLoginSucceededEvent event) {
        T.showShort(MainActivity.this, "登录成功");
        String url = MainActivity.BASE_URL + "/login/oauth?mode=caigounew&code=" + event.code + "&state=" + event.state
                + "&bind=" + event.bind;
        webView.loadUrl(url);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {

        // Tencent SDK results are forwarded for every request code, before the scanner check,
        // whenever the Tencent API object exists.
        if (TencentApiUtils.api != null)
            Tencent.onActivityResultData(requestCode, resultCode, result, null);

        if (requestCode == REQUEST_CODE_SCAN_QR_CODE) {
            // A scanner closed without setting a result, such as through its cancel button,
            // delivers no extras and is ignored.
            if (result == null || result.getExtras() == null) {
                // do nothing
            } else {
                Bundle bundle = result.getExtras();
                // Type 1 is a decoded or manually typed code. QrCaptureActivity reports a failed
                // analysis as type 2, which only shows a toast here.
                if (bundle.getInt("result_type") == 1) {
                    String stringResult = bundle.getString("result_string");
                    // 转义扫描结果，避免破坏 JS 字符串
                    if (stringResult != null)
                        stringResult = stringResult.replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r");
                    String callbackJsName = bundle.getString("callback");
                    // Calls the page function named by the callback extra, passing the escaped
                    // text as one single-quoted argument. For example, callback onScan with
                    // scanned text it's gives javascript:onScan('it\'s'). Backslashes are doubled
                    // first so the backslashes added by the later replacements are not doubled
                    // again.
                    webView.loadUrl(String.format("javascript:%s('%s')", callbackJsName, stringResult));
                } else {
                    T.showShort(this, "解析条码失败");
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        // Back moves through WebView history, except on pages whose URL starts with the home or
        // login URL. On those pages it goes to the exit check instead.
        if (webView != null && webView.canGoBack() && !webView.getUrl().startsWith(URL_HOME) && !webView.getUrl().startsWith(URL_LOGIN))
            webView.goBack();
        else
            showExitDialog();
    }

    /**
     * 显示退出时的对话框
     */
    private void showExitDialog() {
        // Two presses within 1000 ms exit. A press at time t shows the hint and records t; a
        // second press at t+800 falls through to the default Back handling, which finishes the
        // activity.
        if (System.currentTimeMillis() - lastExitTimeStamp <= 1000)
            super.onBackPressed();
        else {
            lastExitTimeStamp = System.currentTimeMillis();
            T.showShort(MainActivity.this, "再按一次返回键退出");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cookie syncing runs while the activity is in the foreground, and onPause flushes pending
        // cookies when it leaves.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Whenever the list is empty, including after a mismatch reset, it is refilled with the
        // nine-key sequence: up, up, down, down, up, down, up, down, Back.
        if (keyRecord == null || keyRecord.isEmpty())
            keyRecord = new ArrayList<>(Arrays.asList(
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_BACK
            ));
        // A matching key is removed from the front of the list. A wrong key clears the list, and
        // that wrong key does not count as the start of a new attempt. Matched volume keys still
        // reach super, so the volume changes as usual.
        if (keyRecord.size() > 0 && keyRecord.get(0) == keyCode) {
            keyRecord.remove(0);
            if (keyRecord.isEmpty()) {
                developerMode();
                // Returning true consumes the final Back key-down instead of passing it to super.
                return true;
            }
        } else {
            keyRecord = new ArrayList<>();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lets the user edit the server base URL. Confirm saves the text and finishes the activity;
     * onCreate applies the new value the next time the activity is created. Restore stores an
     * empty value, which onCreate maps back to the default, and leaves the activity running on its
     * current URL.
     */
    private void developerMode() {
        EditText editText = new EditText(this);
        editText.setText(BASE_URL);
        new AlertDialog.Builder(this)
                .setTitle("更改服务器地址")
                .setView(editText)
                .setPositiveButton("确认", (dialog, which) -> {
                    Prefs.put(this, "350EB9", editText.getText().toString());
                    finish();
                })
                .setNegativeButton("还原默认", (dialog, which) -> {
                    Prefs.put(this, "350EB9", "");
                })
                .show();
    }

    /**
     * errorOccurred records whether the current attempt at the first page hit a host-lookup error.
     * Once homeLoaded is true, every callback here stops reading or changing it.
     */
    class WebViewClientImpl extends WebViewClient {

        boolean errorOccurred = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Reset at each page start only until the first successful load, so a retry through
            // the refresh button can still succeed.
            if (!homeLoaded)
                errorOccurred = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A page that finishes after a host-lookup error does not count as loaded, so the
            // error layout stays up.
            if (!homeLoaded && !errorOccurred) {
                 homeLoaded = true;
                 frameLayoutHomeError.setVisibility(View.GONE);
            }
        }

        /**
         * Request-based variant for newer API levels. It has the same logic as the int-code
         * overload below, which older platforms call instead.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!homeLoaded) {
                // Only a failed DNS lookup shows the error layout; other errors leave it as it is.
                if (error.getErrorCode() == ERROR_HOST_LOOKUP) {
                    errorOccurred = true;
                    frameLayoutHomeError.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!homeLoaded) {
                if (errorCode == ERROR_HOST_LOOKUP) {
                    errorOccurred = true;
                    frameLayoutHomeError.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * The checks run in this order. Offline blocks all navigation first. Alipay then gets a
         * chance to take payment URLs. The listed URLs open in WebViewActivity, and tel links open
         * the dialer. Anything else returns false, so the WebView loads it itself.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!Network.connected(MainActivity.this)) {
                T.showShort(MainActivity.this, "网络已断开，请检查连接");
                return true;
            }
            if (interceptedByAlipay(view, request.getUrl().toString()))
                return true;
            if (shouldOpenInNewActivity(view, request.getUrl().toString())) {
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.putExtra("extra_url", request.getUrl().toString());
                startActivity(intent);
                return true;
            } else {
                Uri uri = request.getUrl();
                switch (uri.getScheme()) {
                    case "tel":  // Phone Call
                        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(uri.toString()));
                        startActivity(call);
                        return true;
                }
                return false;
            }
        }

        /**
         * String-based variant called on older platforms; it mirrors the request-based overload
         * above.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!Network.connected(MainActivity.this)) {
                T.showShort(MainActivity.this, "网络已断开，请检查连接");
                return true;
            }
            if (interceptedByAlipay(view, url))
                return true;
            if (shouldOpenInNewActivity(view, url)) {
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.putExtra("extra_url", url);
                startActivity(intent);
                return true;
            } else {
                Uri uri = Uri.parse(url);
                switch (uri.getScheme()) {
                    case "tel":  // Phone Call
                        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(uri.toString()));
                        startActivity(call);
                        return true;
                }
                return false;
            }
        }

        /**
         * 当页面中触发阿里支付动作时拦截本次请求，通过支付宝sdk完成相关操作，完成之后在WebView中加载返回的return_url。
         *
         * @param view 触发请求的WebView，同时也是加载return_url的View。
         * @param url  请求的Url
         * @return 当发送支付请求时返回true
         */
        private boolean interceptedByAlipay(WebView view, String url) {
            // payInterceptorWithUrl decides whether the URL is a payment URL. When it returns
            // true, the WebView does not load the URL. The result callback later loads a non-empty
            // return URL on the UI thread, because WebView calls must be made there.
            PayTask task = new PayTask(MainActivity.this);
            return task.payInterceptorWithUrl(url, true, h5PayResultModel -> {
                final String returnUrl = h5PayResultModel.getReturnUrl();
                if (!TextUtils.isEmpty(returnUrl))
                    runOnUiThread(() -> {
                        view.loadUrl(returnUrl);
                    });
            });
        }

        /**
         * Uses an exact string match against the list, so a URL that differs only by a trailing
         * slash or a query string stays in this WebView.
         */
        private boolean shouldOpenInNewActivity(WebView view, String url) {
            List<String> urls = Arrays.asList("https://www.shop.example/"
                    , "https://forum.shop.example/bbs/detail/1407");
            if (urls.contains(url))
                return true;
            return false;
        }
    }

    class WebChromeClientImpl extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // 重写以替换 alert 弹窗外观为 AlertDialog
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("温馨提示")
                    .setMessage(message)
                    .setPositiveButton("确认", (dialog, which) -> result.confirm())
                    .show();
            // Returning true tells the WebView the alert is handled here. The page script stays
            // blocked until the dialog button calls result.confirm().
            return true;
        }
    }
}
