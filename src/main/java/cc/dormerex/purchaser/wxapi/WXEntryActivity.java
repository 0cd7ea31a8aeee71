/*
 * Receives WeChat SDK answers. On creation it hands its intent to the shared WeChat API with
 * itself as handler, then finishes. A successful login answer is posted on the default EventBus
 * with its code, its state and the bind flag that WxApiUtils.login stored. Other answers, such as
 * a cancelled login, are dropped.
 */
package cc.dormerex.purchaser.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * EventBus subscribers read this event; in the tests it leads MainActivity to load the OAuth
     * page.
     */
    public static class OnLoginSucceededEvent {
        public final String code;
        public final String state;
        public final boolean bind;

        public OnLoginSucceededEvent(String code, String state, boolean bind) {
            this.code = code;
            this.state = state;
            this.bind = bind;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxApiUtils.api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            EventBus.getDefault().post(new OnLoginSucceededEvent(auth.code, auth.state, WxApiUtils.bind));
        }
    }
}
