/*
 * Drives MainActivity and its helpers under Robolectric. Every test starts the activity and checks
 * what the WebView shadow, the NativeApi bridge, toasts and dialogs show. WeChat is replaced per
 * test by a dynamic proxy that records sent requests and answers handleIntent with the answer
 * field, and the Tencent class keeps the last share it was given. Scanning runs a zxing-encoded
 * frame through the capture screen, and the update test serves update.json from a local
 * HttpServer. restore undoes the scheduler hook and stops that server after each test.
 */
package cc.dormerex.purchaser;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import cc.dormerex.purchaser.util.TencentApiUtils;
import cc.dormerex.purchaser.wxapi.WXEntryActivity;
import cc.dormerex.purchaser.wxapi.WxApiUtils;

import chihane.utils.Prefs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.tauth.Tencent;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * HOME is the page a start with no saved address loads, as the first test asserts.
     */
    static final String BASE = "https://purchase.shop.example", HOME = BASE + "/caigou/home";

    /**
     * sent collects, in order, every request the wechat() proxy receives through sendReq. answer
     * is the reply that proxy passes to onResp.
     */
    final List<BaseReq> sent = new ArrayList<>();
    BaseResp answer;
    HttpServer server;

    /**
     * Resetting RxJava hooks keeps the update test's trampoline I/O scheduler from reaching later
     * tests.
     */
    @After
    public void restore() {
        RxJavaPlugins.reset();
        if (server != null)
            server.stop(0);
    }

    /**
     * setup runs the activity through create, start and resume, so the home load in onCreate has
     * already been requested when this returns.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView web(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * The shadow records loadUrl calls without fetching anything, so this is the last URL the app
     * asked for, including javascript: URLs.
     */
    static String lastUrl(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /**
     * NativeApi is the name the app registers its JavaScript bridge under; the cast fails if
     * another object is registered.
     */
    static WebAppInterface bridge(Activity activity) {
        return (WebAppInterface) shadowOf(web(activity)).getJavascriptInterface("NativeApi");
    }

    /**
     * A null active network makes the connectivity check report offline for the rest of the test.
     */
    static void offline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * Runs the tasks queued on the main looper, such as the Updater's main-thread subscriber.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // input: typed into the latest dialog first
    static AlertDialog confirm(String input) {
        // With input given, its text goes into the first child of the dialog's custom view area,
        // the EditText. The positive button is then clicked, and idle lets its effects land before
        // the caller asserts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null)
            ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * A dynamic proxy fakes an interface; every method call goes to handler.
     */
    static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    static boolean route(MainActivity main, String url) {
        // The fake request returns the parsed URL for any method called on it, which is how the
        // client reads it through getUrl.
        WebResourceRequest request = proxy(WebResourceRequest.class, (p, method, args) -> Uri.parse(url));
        // true means the app handled the link itself; false lets the WebView load it in place.
        return shadowOf(web(main)).getWebViewClient().shouldOverrideUrlLoading(web(main), request);
    }

    // stands for the WeChat app
    void wechat() {
        // Replaces the static WeChat API. sendReq calls are recorded in sent, and handleIntent
        // passes answer to the handler it is given, as the WeChat app does when it returns. Every
        // call returns true.
        WxApiUtils.api = proxy(IWXAPI.class, (p, method, args) -> {
            if (method.getName().equals("sendReq"))
                sent.add((BaseReq) args[0]);
            if (method.getName().equals("handleIntent"))
                ((IWXAPIEventHandler) args[1]).onResp(answer);
            return true;
        });
    }

    // also the start (README): prints what shows
    @Test
    public void startLoadsHomeWithUserAgentAndBridge() {
        MainActivity main = start();
        View frame = main.findViewById(R.id.frameLayoutHomeError);
        System.out.println("loaded: " + lastUrl(main) + "\nerror frame visible: " + (frame.getVisibility() == View.VISIBLE));
        assertEquals(HOME, lastUrl(main));
        // The app appends its markers after the WebView's user agent, so only the suffix is
        // checked.
        assertTrue(web(main).getSettings().getUserAgentString().endsWith(";dormerex:app, dormerex:cgapp, dormerex:androidcgapp"));
        assertNotNull(bridge(main));
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void offlineStartShowsErrorFrameAndRefreshToasts() {
        offline();
        MainActivity main = start();
        // Because the network is cut before start, the home error frame is shown. Refresh, still
        // offline, only toasts.
        assertEquals(View.VISIBLE, main.findViewById(R.id.frameLayoutHomeError).getVisibility());
        main.findViewById(R.id.buttonRefresh).performClick();
        assertEquals("网络已断开，请检查连接", toast());
    }

    @Test
    public void keySequenceChangesServerAddressForNextStart() {
        MainActivity main = start();
        int up = KEYCODE_VOLUME_UP, down = KEYCODE_VOLUME_DOWN;
        // Up, up, down, down, up, down, up, down followed by Back opens the address dialog that
        // confirm fills in.
        for (int key : new int[]{up, up, down, down, up, down, up, down, KEYCODE_BACK})
            main.onKeyDown(key, new KeyEvent(ACTION_DOWN, key));
        confirm("https://test.shop.example");
        // Saving the address finishes the activity, and the next start loads the home path on the
        // new address, so the value outlives this activity.
        assertTrue(main.isFinishing());
        assertEquals("https://test.shop.example/caigou/home", lastUrl(start()));
    }

    @Test
    public void backGoesBackOffHomeAndTwiceOnHomeExits() {
        MainActivity main = start();
        // History holds HOME and then the orders page, so the first Back returns to HOME.
        shadowOf(web(main)).pushEntryToHistory(HOME);
        shadowOf(web(main)).pushEntryToHistory(BASE + "/caigou/orders");
        main.onBackPressed();
        assertEquals(HOME, web(main).getUrl());
        // On HOME, the first Back only toasts and the second one finishes.
        main.onBackPressed();
        assertEquals("再按一次返回键退出", toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void linksRouteToDialerWebViewActivityOrInPlace() {
        MainActivity main = start();
        // tel: links open the dialer. A link on another host opens a new activity with the link in
        // extra_url. A page under BASE returns false and loads in place. When offline, even a BASE
        // page is blocked with a toast.
        assertTrue(route(main, "tel:4008123123"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008123123", dial.getDataString());
        assertTrue(route(main, "https://www.shop.example/"));
        assertEquals("https://www.shop.example/", shadowOf(main).getNextStartedActivity().getStringExtra("extra_url"));
        assertFalse(route(main, BASE + "/caigou/orders"));
        // getNextStartedActivity consumes each intent, so null here shows the in-place route
        // started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        offline();
        assertTrue(route(main, BASE + "/caigou/orders"));
        assertEquals("网络已断开，请检查连接", toast());
    }

    @Test
    public void pageAlertShowsDialogAndConfirms() {
        MainActivity main = start();
        boolean[] confirmed = {false};
        // The JsResult lambda runs once the result is completed, so confirmed shows that the
        // dialog button completed the page's alert.
        shadowOf(web(main)).getWebChromeClient().onJsAlert(web(main), HOME, "库存不足", new JsResult(r -> confirmed[0] = true));
        AlertDialog dialog = confirm(null);
        assertEquals("温馨提示", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertEquals("库存不足", ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertTrue(confirmed[0]);
    }

    @Test
    public void clearCacheAndAppVersion() {
        MainActivity main = start();
        bridge(main).clearCache(true);
        idle();
        assertTrue(shadowOf(web(main)).didClearCacheIncludeDiskFiles());
        assertEquals(1, bridge(main).appVersion());
    }

    @Test
    public void wxLoginAnswerLoadsOauthPage() {
        MainActivity main = start();
        wechat();
        bridge(main).wxLogin(true);
        // wxLogin(true) sends a SendAuth request with the userinfo scope and stores true as the
        // bind flag for the answer.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        // WXEntryActivity drops a cancelled answer, so the page stays on HOME.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer = resp;
        // Starting WXEntryActivity makes it call handleIntent, which the proxy answers with the
        // current answer.
        Robolectric.buildActivity(WXEntryActivity.class).setup();
        assertEquals(HOME, lastUrl(main));
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "c0de";
        resp.state = "st";
        Robolectric.buildActivity(WXEntryActivity.class).setup();
        // The OAuth page gets the answer's code and state and the stored bind flag as query
        // parameters, here c0de, st and true.
        assertEquals(BASE + "/login/oauth?mode=caigounew&code=c0de&state=st&bind=true", lastUrl(main));
    }

    @Test
    public void wxShareSendsWebPageToSessionAndTimeline() {
        MainActivity main = start();
        wechat();
        bridge(main).shareUrlToSession(HOME, "采购", "首页");
        bridge(main).shareUrlToTimeline(BASE, "标题", "描述");
        // Requests are recorded in send order, so index 0 is the session share, at scene 0, and
        // index 1 is the timeline share, at scene 1.
        SendMessageToWX.Req session = (SendMessageToWX.Req) sent.get(0), timeline = (SendMessageToWX.Req) sent.get(1);
        assertEquals(Arrays.asList(0, HOME, "采购", "首页"), Arrays.asList(session.scene,
                ((WXWebpageObject) session.message.mediaObject).webpageUrl, session.message.title, session.message.description));
        // The bridge takes no image, yet a non-empty thumbnail is attached, so the app supplies
        // it.
        assertTrue(session.message.thumbData.length > 0);
        assertEquals(1, timeline.scene);
    }

    @Test
    public void wxPaySendsPayReqAndNothingForBadJson() {
        MainActivity main = start();
        wechat();
        // The single quotes are swapped for double quotes to make valid JSON; each of the seven
        // keys fills the PayReq field of the same meaning.
        bridge(main).wxPay("{'appid':'wx1','partnerid':'p','prepayid':'pp','package':'Sign=WXPay','noncestr':'n','timestamp':'17','sign':'s'}"
                .replace('\'', '"'));
        // Malformed JSON sends nothing, so only the first request is recorded.
        bridge(main).wxPay("{");
        assertEquals(1, sent.size());
        PayReq req = (PayReq) sent.get(0);
        assertEquals(Arrays.asList("wx1", "p", "pp", "Sign=WXPay", "n", "17", "s"), Arrays.asList(
                req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
    }

    @Test
    public void qqShareReachesQqAndQzone() {
        MainActivity main = start();
        bridge(main).shareUrlToQq(HOME, "采购", "首页");
        // TencentApiUtils.api is set by the time the activity has started; it keeps the last
        // Bundle and whether that Bundle went to Qzone.
        Tencent qq = TencentApiUtils.api;
        assertFalse(qq.lastShareToQzone);
        assertEquals(Arrays.asList(HOME, "采购", "首页"), Arrays.asList(qq.lastShare.getString(QQShare.SHARE_TO_QQ_TARGET_URL),
                qq.lastShare.getString(QQShare.SHARE_TO_QQ_TITLE), qq.lastShare.getString(QQShare.SHARE_TO_QQ_SUMMARY)));
        bridge(main).shareUrlToQzone(BASE, "标题", "描述");
        assertTrue(qq.lastShareToQzone);
        assertEquals(BASE, qq.lastShare.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
    }

    // scans with the camera held; the capture screen's result goes back to MainActivity
    static void scan(MainActivity main, java.util.function.Consumer<QrCaptureActivity> onScreen) {
        // Holding CAMERA lets the permission request emit true at once, so the capture screen
        // starts without asking.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // cb is the page callback name, and the second argument is the hint the capture screen
        // shows.
        bridge(main).scanQrString("cb", "扫描商品条码");
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Robolectric only records the start, so the capture activity is built by hand from the
        // recorded intent and its result is fed back through receiveResult.
        QrCaptureActivity capture = Robolectric.buildActivity(QrCaptureActivity.class, started.intent).setup().get();
        assertEquals("扫描商品条码", ((TextView) capture.findViewById(R.id.textViewHint)).getText());
        onScreen.accept(capture);
        shadowOf(main).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    static CaptureFragment camera(QrCaptureActivity capture) {
        return (CaptureFragment) capture.getSupportFragmentManager().findFragmentById(R.id.fl_zxing_container);
    }

    @Test
    public void scannedCodeReachesPageCallbackEscaped() throws Exception {
        MainActivity main = start();
        BitMatrix matrix = new QRCodeWriter().encode("it's 6901", BarcodeFormat.QR_CODE, 120, 120);
        Bitmap frame = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        // Set modules become black pixels and others white, so decoding the frame reads back
        // exactly the encoded text.
        for (int x = 0; x < 120; x++)
            for (int y = 0; y < 120; y++)
                frame.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        scan(main, capture -> camera(capture).onPreviewFrame(frame));
        // The apostrophe arrives backslash-escaped inside single quotes, so the scanned text stays
        // one JavaScript string literal.
        assertEquals("javascript:cb('it\\'s 6901')", lastUrl(main));
    }

    @Test
    public void frameWithoutCodeToastsAndManualInputReachesCallback() {
        MainActivity main = start();
        // A blank 60 by 60 frame holds no code, so decoding fails and the capture screen toasts.
        scan(main, capture -> camera(capture).onPreviewFrame(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
        assertEquals("解析条码失败", toast());
        scan(main, capture -> {
            // layout_manual opens an input dialog, and the typed code returns through the activity
            // result just like a scan.
            capture.findViewById(R.id.layout_manual).performClick();
            confirm("6901234");
        });
        assertEquals("javascript:cb('6901234')", lastUrl(main));
    }

    @Test
    public void deniedCameraToastsAndStartsNothing() {
        MainActivity main = start();
        // Nothing is granted here, so the request goes to Android and shows up as the last
        // requested permission.
        bridge(main).scanQrString("cb");
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The recorded request code lets FragmentActivity route the denial to the permission
        // fragment, which then emits false.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("条码扫描需要提供相机权限", toast());
        // The only started activity is the system permission request itself, so a denial opens no
        // capture screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void updateCheckOffersNewerAndToastsOnlyWhenAsked() throws Exception {
        int[] version = {1};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/android/update.json", exchange -> {
            byte[] body = ("{\"versionCode\":" + version[0] + ",\"apkUrl\":\"" + BASE + "/p.apk\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 lets the system pick a free port. The preference written here points the app at
        // this server before start, so checkUpdate fetches from it.
        Prefs.put(RuntimeEnvironment.getApplication(), "350EB9", "http://127.0.0.1:" + server.getAddress().getPort());
        // The trampoline scheduler runs the fetch on the calling thread, so after idle the
        // main-thread result has already been handled.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        MainActivity main = start();
        // Nothing at start shows a toast, so the toasts below come only from manual checks.
        assertNull(toast());
        bridge(main).checkUpdate();
        idle();
        // Server version 1 is not above the installed version, so the manual check only toasts.
        assertEquals("已是最新版本", toast());
        version[0] = 2;
        bridge(main).checkUpdate();
        idle();
        // Version 2 is higher, so the dialog appears, and its button views apkUrl with
        // ACTION_VIEW.
        confirm(null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(BASE + "/p.apk", view.getDataString());
        server.stop(0);
        bridge(main).checkUpdate();
        idle();
        assertEquals("检查更新失败", toast());
    }

    @Test
    public void speakWaitsForEngineThenSpeaks() {
        MainActivity main = start();
        bridge(main).speak("收款123.45元");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine has not reported init yet, so the text is only held.
        assertNull(shadowOf(tts).getLastSpokenText());
        // A SUCCESS init sets the language, marks the engine ready and speaks the held text.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("收款123.45元", shadowOf(tts).getLastSpokenText());
        bridge(main).speak("8");
        assertEquals("8", shadowOf(tts).getLastSpokenText());
        // Later calls speak at once on the same engine, and no second TextToSpeech is created.
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
