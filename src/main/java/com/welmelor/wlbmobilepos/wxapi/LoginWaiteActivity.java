/*
 * Completes a WeChat OAuth login on a background thread, then signs in to the app's own service
 * and picks a brand. The authorization code from the launching intent is exchanged for tokens. The
 * refresh token is exchanged for a fresh access token and openid, and those fetch the user's
 * profile, which is saved to the "user_info" preferences; each step calls the next only on
 * success. login_ then obtains user_id, and checkBrandNum lists brands: none shows a notice, one
 * opens WSHomeActivity directly, several fill a list to choose from. Failures in the WeChat chain
 * and in login_ go through accessFail, which clears saved phone and openid and closes the screen.
 */
package com.welmelor.wlbmobilepos.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.welmelor.http_.AppAdapterList;
import com.welmelor.http_.AppDataMap;
import com.welmelor.http_.AppRequest;
import com.welmelor.http_.AppResponse;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.MyListView;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;
import com.welmelor.wstore.BitmapCache;
import com.welmelor.wstore.WSHomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

import vdcs.util.utilTable;
import vdcs.util.utilTree;

public class LoginWaiteActivity extends BasicActivity {

	/**
	 * Authorization code read from the "code" extra; it is the only input to the whole chain
	 * started in onCreate.
	 */
	private String code;
	/**
	 * Set only in login_'s success callback and read when WSHomeActivity is launched;
	 * checkBrandNum is called from that same callback, so it is always set by the time a brand is
	 * opened.
	 */
	private String user_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginwaite);
		Intent intent = getIntent();
		if (intent != null)
			code = intent.getStringExtra("code");

		ll_wait = (LinearLayout) findViewById(R.id.ll_wait);
		brand_list = (MyListView) findViewById(R.id.brands_list);
		linearlayout = (LinearLayout) findViewById(R.id.linearlayout);
		
		// The loader is backed by BitmapCache, so brand logos are served from memory or disk
		// before the network; it must exist before BrandAdapter renders any row.
		RequestQueue queue = Volley.newRequestQueue(this);
		iLoader = new ImageLoader(queue, new BitmapCache(LoginWaiteActivity.this));
		
		// getAccess_token and the calls it chains make blocking network requests, which Android
		// does not allow on the main thread, so the whole chain runs here.
		new Thread(new Runnable() {
									@Override
									public void run() {
										getAccess_token(code);
									}
								}).start();

	}

	/**
	 * A null response, one containing "errcode", or a missing key all end in accessFail; getString
	 * throws JSONException when a key is absent, so reading access_token and scope also checks
	 * that they are present.
	 */
	public void getAccess_token(String code) {
		String url = "https://api.weixin.qq.com/sns/oauth2/access_token?" +
				"appid=" + "YOUR_WECHAT_APP_ID"+
				"&secret=" + "YOUR_WECHAT_APP_SECRET"+
				"&code=" + code+//CODE
				"&grant_type=authorization_code";
		String response = UrlInfTool.getStringBySSL(url);
		if (response == null) {
			accessFail();
		} else {
			try {
				JSONObject json = new JSONObject(response);
				// The check matches "errcode" anywhere in the raw text, not just as a key.
				if (response.contains("errcode")) {//授权出错
					accessFail();
				}else{
					json.getString("access_token");
					String refresh_token = json.getString("refresh_token");
					json.getString("scope");
					refreshAccessToken(refresh_token);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				accessFail();
			}
		}

	}

	/**
	 * Exchanges the refresh token for a new access token and the openid, then hands both to
	 * getUserInfo; failures are handled the same way as in getAccess_token.
	 */
	public void refreshAccessToken(String refresh_token) {
		String url = "https://api.weixin.qq.com/sns/oauth2/refresh_token?"
				+ "appid=" + "YOUR_WECHAT_APP_ID" + "&grant_type="
				+ "refresh_token" + "&refresh_token=" + refresh_token;
		String response = UrlInfTool.getStringBySSL(url);
		if (response == null) {
			accessFail();
		} else {
			try {
				JSONObject json = new JSONObject(response);
				if (response.contains("errcode")) {// 刷新出错
					accessFail();
				}else{
					String access_token = json.getString("access_token");
					getUserInfo(access_token, json.getString("openid"));
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				accessFail();
			}
		}

	}

	/**
	 * On success the avatar URL and nickname are committed before login_ runs, so they are saved
	 * even if the login request fails afterwards; a profile without "unionid" throws after the
	 * commit and goes to accessFail.
	 */
	public void getUserInfo(String ACCESS_TOKEN, String openid) {
		String url = "https://api.weixin.qq.com/sns/userinfo?"
				+ "access_token=" + ACCESS_TOKEN + "&openid=" + openid;
		String response = UrlInfTool.getStringBySSL(url);
		if (response != null) {
			if(response.contains("errcode")){//发生错误
				accessFail();
			}else{
				try {
					JSONObject json = new JSONObject(response);
					
					SharedPreferences sp = LoginWaiteActivity.this.getSharedPreferences("user_info",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					// The key is spelled "protrait"; any code reading the avatar from these
					// preferences must use exactly this key.
					editor.putString("protrait", json.getString("headimgurl"));
					editor.putString("nickname", json.getString("nickname"));
					editor.commit();
					
					login_(openid, json.getString("unionid"));
				} catch (JSONException e) {

					e.printStackTrace();
					accessFail();
				}
			}
		}else{
			accessFail();
		}

	}
	
	/**
	 * Called from the background thread and from request callbacks, so the toast is posted with
	 * runOnUiThread; phone and openid are overwritten with empty strings rather than removed, then
	 * the screen closes.
	 */
	public void accessFail(){
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(LoginWaiteActivity.this, "授权失败请重试", Toast.LENGTH_SHORT).show();
			}
		});
		SharedPreferences sp = LoginWaiteActivity.this.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("phone", "");
		editor.putString("openid", "");
		editor.commit();
		finish();
	}
	
	private LinearLayout ll_wait;
	private MyListView brand_list;
	private LinearLayout linearlayout;
	
	/** 微营销登录(flag=2,按openid),取得user_id后查品牌 */
	public void login_(String openid, final String unionid) {
		AppRequest arqe = new AppRequest(LoginWaiteActivity.this);
		arqe.pushVar("api", "login");
		arqe.pushVar("id", openid);
		arqe.pushVar("flag", 2);
		arqe.request(new AppResponse.Listener<String>() {
			@Override
			public void onSucceed(AppDataMap dmap) {
				user_id = dmap.get("userid");
				checkBrandNum(unionid);
			}

			@Override
			public void onFailed(AppDataMap dmap) {
				accessFail();
			}
		});
	}

	/**
	 * The number of rows in the "lists" table picks the path: 0 shows the no-brand background, 1
	 * opens that brand at once, and more fill brand_list for the user to choose from.
	 */
	public void checkBrandNum(String id) {
		AppRequest arqe = new AppRequest(LoginWaiteActivity.this);
		arqe.pushVar("api", "getbrands");
		arqe.pushVar("unionid", id);
		arqe.request(new AppResponse.Listener<String>() {
			@Override
			public void onSucceed(AppDataMap dmap) {
				final utilTable table = dmap.queryTable("lists");
				int count = table.getRow();
				
				if (count == 0) {// 未加入品牌
					Toast.makeText(LoginWaiteActivity.this, "无品牌商", -1).show();
					linearlayout.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.nobrand));
				} else if (count == 1) {// 加入一个品牌，自动到品牌中
					final utilTree tree = table.getItemTree(1);
					final String token = tree.getItem("token");
					final String twid = tree.getItem("twid");
					
					// Without a referrer id the user stays on this screen with the no-brand
					// background; nothing is saved and no activity is started.
					if(twid == null||"".equals(twid)){
						Toast.makeText(LoginWaiteActivity.this, "无推荐人", Toast.LENGTH_LONG).show();
						linearlayout.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.nobrand));
						ll_wait.setVisibility(View.GONE);
						return;
						
					}
					// 启动新的店铺Activity
					Intent intent = new Intent(LoginWaiteActivity.this, WSHomeActivity.class);
					// user_id comes from login_; the brand fields come from the chosen row, and
					// "w" is passed as the flag.
					intent.putExtra("flag", "w");
					intent.putExtra("user_id", user_id);
					intent.putExtra("brandname", tree.getItem("shortname"));
					intent.putExtra("token", token);
					intent.putExtra("cid", tree.getItem("cid"));
					intent.putExtra("logourl", tree.getItem("logourl"));
					intent.putExtra("openid", tree.getItem("openid"));
					startActivity(intent);
					
					// Saved after the start call; phone is cleared and the brand's openid, token
					// and twid replace earlier values. finish then removes this screen, so Back
					// does not return here.
					SharedPreferences sp = LoginWaiteActivity.this.getSharedPreferences("user_info",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("phone", "");
					editor.putString("openid", tree.getItem("openid"));
					editor.putString("token", token);
					editor.putString("twid", twid);
					editor.commit();
					finish();
					
				} else {// 加入多个品牌，选择品牌，自动到品牌中
					// Each tap repeats the single-brand steps for the tapped row; the wait overlay
					// is already hidden below, so the no-referrer branch in the listener does not
					// need to hide it.
					brand_list.setAdapter(new BrandAdapter(table, LoginWaiteActivity.this, R.layout.brand_item));
					brand_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> parent, View view, int position, long _id)
						{
							final utilTree tree = table.getItemTree(position);
							final String token = tree.getItem("token");
							final String twid = tree.getItem("twid");
							
							if(twid == null||"".equals(twid)){
								Toast.makeText(LoginWaiteActivity.this, "无推荐人", Toast.LENGTH_LONG).show();
								linearlayout.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.nobrand));
								return;
							}
							
							// 启动新的店铺Activity
							Intent intent = new Intent(LoginWaiteActivity.this, WSHomeActivity.class);
							intent.putExtra("flag", "w");
							intent.putExtra("user_id", user_id);
							intent.putExtra("brandname", tree.getItem("shortname"));
							intent.putExtra("token", token);
							intent.putExtra("cid", tree.getItem("cid"));
							intent.putExtra("logourl", tree.getItem("logourl"));
							intent.putExtra("openid", tree.getItem("openid"));
							startActivity(intent);
							
							SharedPreferences sp = LoginWaiteActivity.this.getSharedPreferences("user_info",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("phone", "");
							editor.putString("openid", tree.getItem("openid"));
							editor.putString("token", token);
							editor.putString("twid", twid);
							editor.commit();
							
							finish();
						}
					});
					
				}
				//所有情况下都进行隐藏
				ll_wait.setVisibility(View.GONE);
			}
			
			@Override
			public void onFailed(AppDataMap dmap) {
				// Unlike accessFail, a failed brand query only shows the server's "message" and
				// leaves the screen open.
				Toast.makeText(LoginWaiteActivity.this, dmap.getHead("message"), Toast.LENGTH_SHORT).show();
				ll_wait.setVisibility(View.GONE);
			}
		});
		
		
	}
	
	/**
	 * Renders each brand row into the brand_item layout; niv_logo and txt_name are reassigned on
	 * every render, so they only ever hold the views of the last row drawn.
	 */
	class BrandAdapter extends AppAdapterList {
		private NetworkImageView niv_logo;
		private TextView txt_name;
		public BrandAdapter(utilTable table, Context context, int layoutID) {
			super(table, context, layoutID);
		}

		public View renderView(int position, View convertView, utilTree tree) {
			niv_logo =(NetworkImageView)convertView.findViewById(R.id.niv_logo);
			txt_name =(TextView)convertView.findViewById(R.id.txt_name);
			
			// The launcher icon appears while the logo loads and when it fails; the shared iLoader
			// lets repeated logo URLs come from BitmapCache.
			niv_logo.setErrorImageResId(R.drawable.ic_launcher);
			niv_logo.setDefaultImageResId(R.drawable.ic_launcher);
			niv_logo.setImageUrl(tree.getItem("logourl"), iLoader);
			txt_name.setText(tree.getItem("shortname"));
			return (convertView);
		}
	}
	
	/**
	 * Created in onCreate before any request starts, so it is set before BrandAdapter first uses
	 * it.
	 */
	private ImageLoader iLoader;

}
