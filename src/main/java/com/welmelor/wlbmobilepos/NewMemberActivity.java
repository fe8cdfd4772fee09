/*
 * Registers a new member for the phone number passed in the intent, then grants the shop's
 * registration coupon and, on the product path, a product coupon and a cashier bonus. Pressing OK
 * posts the registration on the calling thread. If that fails an alert is shown. If it succeeds a
 * progress dialog opens and a worker thread runs getJsonData, which chains HTTP calls through
 * UrlInfTool and fills coupon fields that the SMS and post builders share. The worker then posts
 * message 21 to handler, which closes the dialog and opens NewMemberSuccessActivity. Shop, store
 * and cashier identity are read from the "user_info" preferences.
 */
package com.welmelor.wlbmobilepos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.tool.TimeTool;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.OpenProgress;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewMemberActivity extends BasicActivity {
	private String s_phone;
	private String s_name;
	private String s_sex = "男";
	private String s_copID;
	private EditText editText_name;
	private RadioGroup radioGroup_sex;
	private RadioButton radioButton_man;
	private RadioButton radioButton_woman;
	private EditText editText_email;
	private Button button_ok;
	private TextView textView_phone;
	private SharedPreferences sp;
	private OpenProgress openProgress;
	private String CouponID = "";
	private String MemMobile ="";
	private String CouponType ="";
	private String CouponValue="";
	private String CouponExpiry="";
	private String CouponMinSales="";
	/**
	 * A productFlag equal to "product" makes getJsonData also grant the product coupon and cashier
	 * bonus; productId and productValue come from the intent extras "couponId" and "CouponValue".
	 */
	public String productFlag="";
	public String productId="";
	public String productValue="";
	/**
	 * Filled by getData(String) from the shop's coupon settings and used in the coupon post and
	 * SMS text; kept apart from productValue, which is the product coupon's value.
	 */
	public String s_CouponValue = "";
	/**
	 * With String.matches the whole number must be 11 digits starting with 12, 13, 14, 15 or 18,
	 * e.g. 13812345678; such numbers get the domestic SMS.
	 */
	private String phone_regex = "^(12|13|14|15|18)\\d{9}$";//手机号码
	/**
	 * Checked only when the first pattern fails; matches() needs exactly 10 digits, e.g.
	 * 0912345678, which selects the overseas message function. Numbers matching neither get no
	 * SMS.
	 */
	private String phone_regex2 = "\\d{10}$";
	/**
	 * Product id from the intent, used by getProductName to look up the name embedded in the
	 * product coupon.
	 */
	private String uid = "";
	private String ProdName = "";
	/**
	 * Set by salesBonus() and read later by addBonusDetail, so the detail record carries the rate
	 * fetched in the same addBonus call.
	 */
	private String salesBonus = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		if(intent!=null){
			s_phone = intent.getStringExtra("phone");
			s_copID = intent.getStringExtra("s_copID");
			productFlag = intent.getStringExtra("productFlag");
			productId = intent.getStringExtra("couponId");
			productValue = intent.getStringExtra("CouponValue");
			uid = intent.getStringExtra("uid");
		}
		this.setContentView(R.layout.newmember);
		sp = NewMemberActivity.this.getSharedPreferences("user_info",MODE_PRIVATE);
		this.findView();
		this.setView();
		this.clickView();
		SparkActivity.activityList.add(this);//加入活动堆栈
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void findView() {
		textView_phone = (TextView) this.findViewById(R.id.textView_phone);
		editText_name = (EditText) this.findViewById(R.id.editText_name);
		radioGroup_sex = (RadioGroup) this.findViewById(R.id.radioGroup_sex);
		radioButton_man = (RadioButton) this.findViewById(R.id.radioButton_man);
		radioButton_woman = (RadioButton) this
				.findViewById(R.id.radioButton_woman);
		editText_email = (EditText) this.findViewById(R.id.editText_email);
		button_ok = (Button) this.findViewById(R.id.button_ok);
	}

	public void setView() {
		textView_phone.setText(s_phone);
	}

	public void clickView() {
		button_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The name may be empty; registerMember sends it as it is, escaped by
				// JSONObject.quote.
				s_name = editText_name.getText().toString().trim();
				// isConnect is inherited from BasicActivity; when it returns false this click does
				// nothing here.
				if(isConnect()){
					// Registration finishes before any coupon work starts; a false result leaves
					// the user on the filled form behind an alert.
					if (!registerMember(s_name)) {
						showDailog();
					} else {
						
						//注册成功后发放优惠券
						openProgress = new OpenProgress(NewMemberActivity.this,
								NewMemberActivity.this.getResources().getString(R.string.datacosubmitting));
						// The dialog must exist before addCoupon starts, because the handler only
						// navigates when openProgress is non-null.
						openProgress.create();
						openProgress.showDialog();
						addCoupon();
					}
				}
				
			}
		});

		radioGroup_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {

			}

		});

	}





	public void addCoupon() {
		// Coupon requests run off the UI thread; the result goes back through handler, which
		// handles messages on the thread that created it.
		new Thread(new Runnable() {
			public void run() {
				getJsonData();//会员已注册，送券失败也进入成功页
				Message msg = new Message();
				msg.what = 21;
				handler.sendMessage(msg);
			}
		}).start();
	}
	

	/**
	 * 查询商户的优惠券设置并发放给新会员
	 */
	private boolean getJsonData() {

		// CopID is inserted unquoted into the where clause, so it must be a bare JSON number for
		// the query to parse.
		String CopID = sp.getString("copID", "");
		String url = "http://w.pos-service.example/w/webservice.php?fun=queryDBService&table=CopCoupon&where={\"CopID\":"+CopID+"}";
		String str = UrlInfTool.getStringFromURL(url);
		// Responses of 4 characters or fewer count as no result; otherwise the outer first and
		// last characters are dropped so the text starts with the first JSON object, which getData
		// parses.
		if (str != null && str.length()>4) {
			str = str.substring(1, str.length() - 1);
			getData(str);
			// All five coupon fields must be non-empty; a failed or partial parse leaves some at
			// "" and skips every grant.
			if (!"".equals(CouponID) && !"".equals(s_CouponValue) && !"".equals(CouponMinSales)
					&& !"".equals(CouponExpiry) && !"".equals(CouponType)) {
				// The order matters: the shop coupon is posted first, then ProdName is fetched
				// because addNewMemberProduct embeds it, then the cashier bonus and its detail
				// record are added.
				if("product".equals(productFlag)){
					if(addNewMemberCoupon()){
						getProductName();
						if(addNewMemberProduct()){
							if(addBonus()){
								addBonusDetail();
							}
							// The result depends on the product coupon post alone; the bonus steps
							// do not change it.
							return true;
						}
					}
				}else{
					if(addNewMemberCoupon()){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public void getProductName(){
		String url = "http://w.pos-service.example/api.php?table=Product/"+uid;
		// On a short or "Error" response ProdName keeps its previous value, "" by default, and the
		// product coupon is posted with that.
		String str = UrlInfTool.getStringFromURL(url).trim();
		if (str != null && !str.contains("Error") && str.length()>4) {
			try {
				JSONTokener jsonParser = new JSONTokener(str);
				JSONObject json = (JSONObject) jsonParser.nextValue();
				ProdName = json.getString("ProdName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fields are assigned in order; if a key is missing getString throws, earlier fields keep
	 * their new values, later ones keep their old ones, and the exception is only logged.
	 */
	public void getData(String str) {
		try {
			JSONTokener jsonParser = new JSONTokener(str);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			CouponID = json.getString("_id");
			this.s_CouponValue = json.getString("CouponValue");
			CouponMinSales = json.getString("CouponMinSales");
			CouponExpiry = json.getString("CouponExpiry");
			CouponType = json.getString("CouponType");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean addNewMemberCoupon(){//会员注册赠送的优惠券
		String url = "http://w.pos-service.example/w/webservice.php";
		String CopID = sp.getString("copID", "");
		// The body is built by hand: string values are escaped with JSONObject.quote, CopID is
		// inserted raw and GetCouponTime uses getCreateTime's format.
		String data = " { "
					+ "\"SourceID\" : \"2\", "
					+ "\"CouponID\" : "+JSONObject.quote(CouponID)+", "
					+ "\"CouponStatus\" : 0, "
					+ "\"MemMobile\" : "+JSONObject.quote(s_phone)+", "
					+ "\"CopID\" : "+CopID+", "
					+ "\"CouponValue\" : "+JSONObject.quote(this.s_CouponValue)+", "
					+ "\"CouponMinSales\" : "+JSONObject.quote(this.CouponMinSales)+", "
					+ "\"CouponExpiry\" : "+JSONObject.quote(this.CouponExpiry)+", "
					+ "\"CouponType\" : "+JSONObject.quote(this.CouponType)+","
					+ "\"GetCouponTime\":\""+this.getCreateTime()+"\" }";
		String str = UrlInfTool.AddNewMemberCouponWithPost(url, data);
		// Any response containing "ok" counts as success; the SMS is sent only after that, and its
		// outcome does not affect the result.
		if (str.contains("ok")) {
			if(this.s_phone.matches(phone_regex)){//发送短信
				this.sendSMS();
			}else if(this.s_phone.matches(this.phone_regex2)){//发送海外短信
				this.sendSMSOut();
			}
			return true;
		}
		return false;
	}
	
	public void sendSMS(){
		String CopShortName = sp.getString("CopShortName", "微来宝");
		// The text joins resource strings with the shop short name, coupon value, CouponMinSales
		// and expiry, then is URL-encoded so it can go into the query string.
		String content = this.getResources().getString(R.string.smsNewStr1)+CopShortName+this.getResources().getString(R.string.smsNewStr2)
				+this.s_CouponValue+this.getResources().getString(R.string.smsNewStr4)+this.CouponMinSales
				+this.getResources().getString(R.string.smsNewStr5)+this.CouponExpiry;
		content = URLEncoder.encode(content);
		// The mobile is appended without encoding and the response is discarded.
		String url= "http://w.pos-service.example/w/webservice.php?fun=noteCommit&mobile="+this.s_phone+"&content="+content;
		UrlInfTool.getStringFromURL(url);
	}
	
	public void sendSMSOut(){
		String CopShortName = sp.getString("CopShortName", "微来宝");
		String content = this.getResources().getString(R.string.smsNewStr1)+CopShortName+this.getResources().getString(R.string.smsNewStr2)
				+this.s_CouponValue+this.getResources().getString(R.string.smsNewStr4)+this.CouponMinSales
				+this.getResources().getString(R.string.smsNewStr5)+this.CouponExpiry;
		content = URLEncoder.encode(content);
		// Same text as sendSMS, sent through the overseas message function instead.
		String url= "http://w.pos-service.example/w/webservice.php?fun=sendOutseaMsg&mobile="+this.s_phone+"&content="+content;
		UrlInfTool.getStringFromURL(url);
	}
	
	public void sendSMS2(){
		String CopShortName = sp.getString("CopShortName", "微来宝");
		// Uses productValue from the intent rather than the shop coupon fields, and ends the text
		// with smsNewStr3.
		String content = this.getResources().getString(R.string.smsNewStr1)+CopShortName+this.getResources().getString(R.string.smsNewStr2)
				+this.productValue+this.getResources().getString(R.string.smsNewStr3);
		content = URLEncoder.encode(content);
		String url= "http://w.pos-service.example/w/webservice.php?fun=noteCommit&mobile="+this.s_phone+"&content="+content;
		UrlInfTool.getStringFromURL(url);
	}
	
	public void sendSMS2Out(){
		String CopShortName = sp.getString("CopShortName", "微来宝");
		String content = this.getResources().getString(R.string.smsNewStr1)+CopShortName+this.getResources().getString(R.string.smsNewStr2)
				+this.productValue+this.getResources().getString(R.string.smsNewStr3);
		content = URLEncoder.encode(content);
		String url= "http://w.pos-service.example/w/webservice.php?fun=sendOutseaMsg&mobile="+this.s_phone+"&content="+content;
		UrlInfTool.getStringFromURL(url);
	}
	
	public boolean addNewMemberProduct(){//会员注册赠送的商品券
		String url = "http://w.pos-service.example/w/webservice.php";
		String table = "MemCoupon";
		String fun = "memberRegister";
		String CopID = sp.getString("copID", "");
		// CouponType is fixed to "1" and ProdName comes from getProductName, so that call must run
		// first.
		String data = " { "
					+ "\"SourceID\" : \"4\", "
					+ "\"CouponID\" : "+JSONObject.quote(productId)+", "
					+ "\"CouponStatus\" : 0, "
					+ "\"MemMobile\" : "+JSONObject.quote(s_phone)+", "
					+ "\"CopID\" : "+CopID+", "
					+ "\"CouponValue\" : "+JSONObject.quote(productValue)+", "
					+ "\"CouponType\" : \"1\""
					+ ",\"ProdName\":"+JSONObject.quote(ProdName)
					+ ",\"GetCouponTime\":\""+this.getCreateTime()+"\"" + "}";
		// Posts to table MemCoupon with function memberRegister through addBonusDetailWithPost.
		String str = UrlInfTool.addBonusDetailWithPost(url, data, table, fun);
		if (str.contains("ok")) {
			if(this.s_phone.matches(phone_regex)){//发送短信
				this.sendSMS2();
			}else if(this.s_phone.matches(this.phone_regex2)){
				this.sendSMS2Out();
			}
			return true;
		}
		return false;
	}
	/**
	 * Builds year-month-day from Date's deprecated getters, adding 1900 to the year and 1 to the
	 * zero-based month, with no zero padding; month 3, day 7 ends in "-3-7".
	 */
	public String getCurrentTime(){
		Date d = new Date();
    	String time = "";
    	time = time+(d.getYear()+1900)+"-";
    	time = time+(d.getMonth()+1)+"-";
    	time = time+d.getDate();
    	return time;
	}

	/**
	 * The member record joins the escaped name and phone with the raw s_copID and a getCreateTime
	 * timestamp.
	 */
	public boolean registerMember(String name) {	
		String data = "{ " + "\"SourceID\" : \"2\"," + "\"MemName\" : "
				+ JSONObject.quote(name) + "," + "\"MemMobile\" : " + JSONObject.quote(s_phone)
				+ ", \"CopID\" :" + s_copID+","
				+"\"CreateTime\":\""+this.getCreateTime()+"\"" + "}";
		String url = "http://w.pos-service.example/w/webservice.php";
		String str = UrlInfTool.regiterMember(url, data);
		boolean register = false;
		// Both "ok" and "1" must appear in the response; either one alone counts as failure.
		if (str.contains("ok") && str.contains("1")) {
			register =  true;
		}
		return register;
	}

	/**
	 * Created along with the activity, so its messages are handled on the main thread; message 21
	 * is the only one it acts on.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 21:
				if(openProgress!=null){
					openProgress.closeDialog();
					// The phone and name are passed on for display, and finish removes this form
					// from the back stack.
					Intent intent = new Intent(NewMemberActivity.this,
					NewMemberSuccessActivity.class);
					intent.putExtra("phone", s_phone);
					intent.putExtra("name", s_name);
					startActivity(intent);		
					NewMemberActivity.this.finish();
				}
				break;
			}
		}
	};
	
	/**
	 * The single button only dismisses the alert, leaving the form filled in for another try.
	 */
	public void showDailog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(NewMemberActivity.this);
		builder.setTitle(NewMemberActivity.this
				.getResources().getString(R.string.attention));
		builder.setMessage(NewMemberActivity.this.getResources().getString(R.string.addNewMemFail));
		builder.setPositiveButton(NewMemberActivity.this
				.getResources().getString(R.string.back),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {

					}
				});
		builder.create().show();
	}
	
	/*
	 * 获得创建时间
	 */
	public String getCreateTime(){
	    // Parts come from the device's local calendar; each part below 10 gets a leading zero and
	    // the fixed suffix ".000Z" is added, so month 3, day 7, 9:05:04 gives
	    // "-03-07T09:05:04.000Z" after the year.
	    Calendar c = Calendar.getInstance();
	    int year = c.get(Calendar.YEAR);
	    int month = c.get(Calendar.MONTH)+1;
	    int day = c.get(Calendar.DAY_OF_MONTH);
	    int hour = c.get(Calendar.HOUR_OF_DAY);
	    int minute = c.get(Calendar.MINUTE);
	    int second = c.get(Calendar.SECOND);
	    String sDate = year+"-";
	    if(month<10){
	    	sDate+="0"+month+"-";
	    }else{
	    	sDate+=month+"-";
	    }
	    if(day<10){
	    	sDate+="0"+day+"T";
	    }else{
	    	sDate+=day+"T";
	    }
	    if(hour<10){
	    	sDate+="0"+hour+":";
	    }else{
	    	sDate+=hour+":";
	    }
	    if(minute<10){
	    	sDate+="0"+minute+":";
	    }else{
	    	sDate+=minute+":";
	    }
	    if(second<10){
	    	sDate+="0"+second+".000Z";
	    }else{
	    	sDate+=second+".000Z";
	    }
		return sDate;
	}
	
	//返现红包
		public boolean addBonus(){
			/*
			 * 1.取得收银员的id
			 * 2.将佣金返给收银员
			 */
			String salesId = getSalesId();
			// Both the cashier id and the bonus must be non-empty; any empty result stops the
			// chain and returns false.
			if(salesId!=null&&!"".equals(salesId)){
				String salesBonus = this.salesBonus();
				if(salesBonus!=null&&!"".equals(salesBonus)){
					boolean flag = updataBonus(salesBonus, salesId);
					if (flag) {
						return true;
					} 
				}
			}
			return false;
		} 
		
		/*
		 * 查询商家的收银员佣金比例
		 */
		public String salesBonus(){
			// Reads this shop's Cop record and takes its SalesBonus; on a short response the field
			// keeps its previous value, which is what gets returned.
			SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
			String CopID = sp.getString("copID", "");
			String url = "http://w.pos-service.example/w/webservice.php?fun=queryDBService&table=Cop&where={\"CopID\":"+CopID+"}";
			String str = UrlInfTool.getStringFromURL(url);
			if (str != null && str.length()>4) {
				str = str.substring(1, str.length() - 1);
				salesBonus = getData(str, 2);
			}
			return salesBonus;
		}
		
		
		/*
		 * 目标函数：updataBonus
		 * 功能描述：更新佣金
		 * 参数：佣金和该收银员的id
		 * 返回值：boolean
		 */
		public boolean updataBonus(String salesBonus,String salesId){
			// CaptureActivity.totalBonus is a shared static running total, replaced only after the
			// server accepts the new total.
			String totalBonus = CaptureActivity.totalBonus;
			double i_salesBonus = 0;//收银员返点的钱
			try {
				// An unparsable bonus stays 0, so the old total is resent unchanged.
				i_salesBonus = Double.parseDouble(salesBonus);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With no known running total, nothing is sent and the method returns false.
			if(totalBonus!=null&&!"".equals(totalBonus)){
				try {
					double i_totalBonus = Double.parseDouble(totalBonus);
					// E.g. a total of "10.5" plus a bonus of "2" sends "12.5"; double
					// concatenation always keeps a decimal, so 10 plus 2 gives "12.0".
					totalBonus = (i_totalBonus+i_salesBonus)+"";
					SharedPreferences sp = this.getSharedPreferences("user_info",MODE_PRIVATE);
					String CopID = sp.getString("copID", "");
					String storeID = sp.getString("storeID", "");
					String phone = sp.getString("phone", "");
					String url = "http://w.pos-service.example/w/webservice.php";
					String data = "{\"CopID\" : "+CopID+", "
							+"\"StoreID\" : "+JSONObject.quote(storeID)+", "
							+"\"SalesMobile\" : "+JSONObject.quote(phone)+", "
							+"\"TotalBonus\" : \""+totalBonus+"\" }";
					String str = UrlInfTool.updataBonusWithPost(url, data, salesId);
					if (str != null && str.contains("ok")) {
						CaptureActivity.totalBonus = totalBonus;
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			return false;
		}
		
		
		/*
		 * 目标函数：getSalesId
		 * 功能描述：获得该收银员的id
		 * 返回值：String
		 */
		public String getSalesId(){
			String salesId = "";
			String CopID = sp.getString("copID", "");
			String storeID = sp.getString("storeID", "");
			String SalesMobile = sp.getString("phone", "");
			// Finds the cashier by shop, store and the logged-in phone from preferences; storeID
			// and phone are inserted without escaping.
			String url = "http://w.pos-service.example/w/webservice.php?fun=queryDBService&table=SalesStaff&where={\"CopID\":"+CopID
					+",\"StoreID\":\""+storeID+"\",\"SalesMobile\":\""+SalesMobile+"\"}";
			String str = UrlInfTool.getStringFromURL(url);
			if (str != null && str.length()>4) {
				str = str.substring(1, str.length() - 1);
				salesId = getData(str, 1);
			}
			return salesId;
		}
		
		/**
		 * Type 1 reads "_id", type 2 reads "SalesBonus" and any other type returns ""; a
		 * JSONException also yields "".
		 */
		public String getData(String str, int type) {
			String result = "";
			try {
				JSONTokener jsonParser = new JSONTokener(str);
				JSONObject json = (JSONObject) jsonParser.nextValue();
				if(type==1){
					result = json.getString("_id");
				}else if(type==2){
					result = json.getString("SalesBonus");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		
		/*
		 * 功能描述：将收银员佣金的详细情况入库
		 */
		public boolean addBonusDetail(){
			// Runs only after addBonus succeeded, so salesBonus holds the rate just credited; the
			// phone is trimmed here but not in updataBonus.
			String CopID = sp.getString("copID", "");
			String storeID = sp.getString("storeID", "");
			String phone = sp.getString("phone", "").trim();
			String url = "http://w.pos-service.example/w/webservice.php";
			String data = "{\"CopID\" : "+CopID+", "
					+"\"StoreID\" : "+JSONObject.quote(storeID)+", "
					+"\"SalesMobile\" : "+JSONObject.quote(phone)+", "
					+"\"BonusValue\" : "+JSONObject.quote(salesBonus)+", "
					+"\"MemMobile\" : "+JSONObject.quote(s_phone)+", "
					+"\"UsedTime\" : \""+new TimeTool().getCurrentTime()+"\" }";
			// UsedTime comes from TimeTool, not getCreateTime, and the post goes to table
			// SalesBonus with function memberRegister.
			String str = UrlInfTool.addBonusDetailWithPost(url, data,"SalesBonus","memberRegister");
			if (str != null && str.contains("ok")) {
				return true;
			}
			return false;
		}

}
