/*
 * Entry screen for WeChat SDK callbacks and for outgoing shares. onCreate hands the launching
 * intent to the SDK. When the SDK does not accept it as a callback, the intent is treated as a
 * share request: share builds and sends it, and the screen closes. For a callback, the SDK calls
 * onResp, which passes a successful login code on to LoginWaiteActivity and then closes the
 * screen. The "flag" extra chooses what is shared and where it goes.
 */
package com.welmelor.wlbmobilepos.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welmelor.tool.Util;
import com.welmelor.wlbmobilepos.BasicActivity;

/**
 * 
 * @ClassName: WXEntryActivity
 * @Description: 微信回调页:微信登录授权后带 code 进入 LoginWaiteActivity;
 *               由本应用带分享内容启动时,分享到微信后关闭
 * 
 */
public class WXEntryActivity extends BasicActivity implements IWXAPIEventHandler {
	/**
	 * Side length in pixels of the square thumbnail attached to timeline shares.
	 */
	private static final int THUMB_SIZE = 100;
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// A false result means the intent is not an SDK callback, so it is read as a share request
		// from this app.
		if (!api.handleIntent(getIntent(), this)) {
			share();
			finish();
		}
	}

	/**
	 * 
	 * @Title: share
	 * @Description: 邀请好友(flag=friend)发文字给微信好友,商品分享发网页到朋友圈
	 * @return void
	 */
	public void share() {
		Intent intent = getIntent();
		String flag = intent.getStringExtra("flag");
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		// flag "friend" sends the text in "msg" to a chat; a null flag sends a brand-product page
		// and any other value a store-product page, both to the timeline.
		if ("friend".equals(flag)) {
			String text = intent.getStringExtra("msg");
			WXMediaMessage msg = new WXMediaMessage(new WXTextObject(text));
			msg.description = text;
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			WXMediaMessage msg = new WXMediaMessage(webpage);
			String imagePath = intent.getStringExtra("imagePath");
			if (flag == null) {
				// 品牌商品:name, token, goodsID
				webpage.webpageUrl = "http://m.shop.example/index.php?g=Wap&m=Store&a=product&token="
						+ intent.getStringExtra("token") + "&id=" + intent.getStringExtra("goodsID")
						+ "&wecha_id=" + readInfo("openid") + "&twid=" + readInfo("twid");
				msg.title = intent.getStringExtra("name");
			} else {
				// 店铺商品(personal 个性化 / product):id, store_id, desc, cap
				webpage.webpageUrl = "http://shop.example/index.php?app=goods&id="
						+ intent.getStringExtra("id") + "&wx_store_id=" + intent.getStringExtra("store_id");
				msg.title = intent.getStringExtra("desc");
				msg.description = intent.getStringExtra("cap");
				// A relative path is made absolute against the store's image host; store-product
				// shares therefore need an imagePath extra, since it is used here.
				if (!imagePath.startsWith("http")) {
					imagePath = "http://ec.store.example/" + imagePath;
				}
			}
			// The image is fetched before the request is sent; a null bitmap leaves the thumbnail
			// out.
			Bitmap bmp = Util.getBitmapFromNet(imagePath);
			if (bmp != null) {
				// createScaledBitmap stretches the image to a 100×100 square, whatever its aspect
				// ratio.
				msg.thumbData = Util.bmpToByteArray(
						Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true), true);
			}
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		api.sendReq(req);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	/**
	 * 微信登录授权成功,带 code 进入等待页换取用户信息
	 */
	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			Intent intent = new Intent(this, LoginWaiteActivity.class);
			intent.putExtra("code", ((SendAuth.Resp) resp).code);
			startActivity(intent);
		}
		// Every response closes this screen, whatever its type or error code.
		finish();
	}
}
