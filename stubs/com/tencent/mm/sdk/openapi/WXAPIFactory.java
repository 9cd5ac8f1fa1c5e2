/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves. The IWXAPI it makes
 * logs under the tag "WeChat" each message as WeChat would get it, and turns WeChat's reply (an
 * Intent with the int extra "errCode") into a BaseResp for the handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {

            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                WXMediaMessage msg = send.message;
                Log.i("WeChat", "sendReq app=" + appId + " scene=" + send.scene + " title=" + msg.title
                        + " description=" + msg.description + " " + msg.mediaObject
                        + " thumb=" + (msg.thumbData == null ? 0 : msg.thumbData.length) + " bytes");
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("errCode")) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra("errCode", 0);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
