// Stand-in for the WeChat SDK, which is not served: only what the app uses.
// It plays the WeChat app: a sign-in request is approved at once and answered by starting the
// app's <package>.wxapi.WXEntryActivity with a random code; a share request is kept in
// lastShareReq and answered with success.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.Random;

public class WXAPIFactory {
	private static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_code";
	private static final Random RANDOM = new Random();

	/** The last share request sent through any IWXAPI of this stand-in. */
	public static SendMessageToWX.Req lastShareReq;

	/**
	 * appId is ignored here, unlike the WeChat SDK, which sends it with every request.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(BaseReq req) {
				if (req instanceof SendAuth.Req) {
					String pkg = context.getPackageName();
					Intent intent = new Intent();
					intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(EXTRA_AUTH_CODE, Long.toHexString(RANDOM.nextLong()));
					context.startActivity(intent);
					return true;
				}
				if (req instanceof SendMessageToWX.Req) {
					lastShareReq = (SendMessageToWX.Req) req;
					return true;
				}
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				String code = intent == null ? null : intent.getStringExtra(EXTRA_AUTH_CODE);
				if (code == null) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = BaseResp.ErrCode.ERR_OK;
				resp.code = code;
				handler.onResp(resp);
				return true;
			}
		};
	}
}
