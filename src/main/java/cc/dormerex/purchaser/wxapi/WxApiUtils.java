/*
 * Wraps one shared WeChat API instance for login, web-page sharing and payment. register must run
 * first, because every other method sends through the static api field. login leaves its bind flag
 * in a package field that WXEntryActivity reads when the answer arrives, so a later login
 * overwrites an earlier one's flag.
 */
package cc.dormerex.purchaser.wxapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import cc.dormerex.purchaser.R;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WxApiUtils {

    public static IWXAPI api;

    // 登录请求的 bind 参数，登录成功时带回页面
    static boolean bind;

    public static void register(Context context) {
        String appId = context.getString(R.string.wx_app_id);
        // The true argument turns on the SDK's app signature check.
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    public static void login(Activity activity, boolean bind) {
        WxApiUtils.bind = bind;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }

    // scene: 0 会话, 1 朋友圈
    public static void shareUrl(String url, String title, String description, Bitmap thumb, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        message.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The id is the prefix plus the current millisecond count, which tells requests apart.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }

    public static void pay(String json) {
        PayReq req = new PayReq();
        // Malformed JSON or any missing key throws JSONException, and the method then returns
        // without sending anything, as the test with "{" shows.
        try {
            JSONObject o = new JSONObject(json);
            req.appId = o.getString("appid");
            req.partnerId = o.getString("partnerid");
            req.prepayId = o.getString("prepayid");
            req.packageValue = o.getString("package");
            req.nonceStr = o.getString("noncestr");
            req.timeStamp = o.getString("timestamp");
            req.sign = o.getString("sign");
        } catch (JSONException e) {
            return;
        }
        api.sendReq(req);
    }
}
