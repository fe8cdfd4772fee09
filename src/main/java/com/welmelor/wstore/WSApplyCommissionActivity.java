/*
 * Withdrawal screen: onCreate reads the store id and commission from the launching intent, shows
 * the commission as a read-only amount, and fetches the withdrawal history on a background thread.
 * loadApplyRecord wraps the raw reply and posts it to handler, which parses it into apply_list on
 * the main thread, hides the waiting layout and binds a fresh MBaseAdapter. btn_ok validates the
 * amount, masks the stored phone and opens a confirmation dialog; confirming sends a drawcash
 * request, and success sets isSuccess and reloads the history. On back, isSuccess decides whether
 * the amount is returned as the activity result.
 */
package com.welmelor.wstore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.http_.AppDataMap;
import com.welmelor.http_.AppRequest;
import com.welmelor.http_.AppResponse;
import com.welmelor.model.ApplyRecord;
import com.welmelor.tool.TimeTool;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.tool.WLBLog;
import com.welmelor.widget.OpenProgress;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * 申请提现
 ******************************************************************************/
public class WSApplyCommissionActivity extends BasicActivity {

	private LayoutInflater mInflater;
	private ListView lv_applyRecord;

	private EditText et_money;
	private Button btn_ok;
 
	private TextView tv_tip;
	private TextView tv_nodata;

	private RelativeLayout th_waiting_layout;

	/**
	 * store_id and commission come from intent extras; s_money keeps the last amount submitted,
	 * which onKeyDown returns after a success.
	 */
	private String store_id;
	private String commission;
	private String s_money;

	private SharedPreferences sp; 

	/**
	 * Scratch reference reassigned by both parseToApplyRecord and the adapter's getView, so it
	 * holds no lasting state.
	 */
	private ApplyRecord record;
	/**
	 * Replaced wholesale on each parse; after a parse its first entry is always the header row.
	 */
	private ArrayList<ApplyRecord> apply_list = new ArrayList<ApplyRecord>();
	
	/**
	 * Set only in onSucceed; it chooses the tip wording and whether back returns a result.
	 */
	private boolean isSuccess = false;
	private OpenProgress openProgress ;

	public static final int MSG_LOAD = 23;
	public static final int MSG_NODATA = 24;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applycommision);
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); //实例化LayoutInfalter
		
		Intent intent = getIntent();
		if(intent!=null){
			store_id = intent.getStringExtra("store_id");
			commission = intent.getStringExtra("commission");
		} 

		// Must run after the extras are read, because findView writes commission into et_money.
		findView();
		clickView();

		sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);   

		// The network call stays off the main thread; results come back only through handler
		// messages.
		new Thread(new Runnable() {
			public void run() {
				loadApplyRecord();
			}
		}).start();
	}

	public void findView() { 
		et_money = (EditText) findViewById(R.id.et_money);
		btn_ok = (Button) findViewById(R.id.btn_ok); 
		tv_tip = (TextView) findViewById(R.id.tv_tip);	
		lv_applyRecord = (ListView)findViewById(R.id.lv_applyRecord);	
		th_waiting_layout = (RelativeLayout) findViewById(R.id.th_waiting_layout); 
		tv_nodata = (TextView)findViewById(R.id.tv_nodata);
		et_money.setText(commission);
		// With editing disabled, the submitted amount is always the commission passed in.
		et_money.setEnabled(false);
	}

	public void initListView(){
		MBaseAdapter mAdapter = new MBaseAdapter();
		lv_applyRecord.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	public void clickView(){
		et_money.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					et_money.setHint("");
				}else{
					et_money.setHint("请输入金额");
				}
			}
		});
	}


	public void click(View v) {
		switch (v.getId()) { 
		case R.id.btn_ok:
			s_money = et_money.getText().toString().trim(); 
			if ("".equals(s_money)) {
				Toast.makeText(WSApplyCommissionActivity.this, "请输入提现金额", Toast.LENGTH_SHORT).show();
			} else {
				if (!checkMoney(s_money)) {
					Toast.makeText(WSApplyCommissionActivity.this, "金额格式不对", Toast.LENGTH_SHORT).show();
				} else {
					float amount = Float.parseFloat(s_money);
					if (amount > 0) {
						String phone = sp.getString("phone", "") ;
						phone = phone.trim();
						// Keeps the last four characters, e.g. "12345678901" becomes "8901";
						// numbers of five characters or fewer are shown whole.
						if(phone.length()>5){
							int end = phone.length();
							int start = end-4;     
							phone= phone.substring(start, end);  
						}
						showDailog(s_money,phone);
					} else {
						Toast.makeText(WSApplyCommissionActivity.this, "金额需大于0", Toast.LENGTH_SHORT).show();
					}
				}
			} 
			break; 
		}
	}

	public void loadApplyRecord() { 		
		String url = "http://shop-api.example/dbFun.php?method=getWithdrawCash&user_id="+store_id;

		String reply = UrlInfTool.getStringFromURL(url);
		WLBLog.i(this, "commission:"+reply);


		// Replies of seven characters or fewer count as no data; wrapping under key "a" lets
		// JSONObject parse a reply that is a bare array.
		if (reply != null &&reply.length()>7) {
			reply = "{\"a\":"+reply+"}"; 
			
			Message msg = Message.obtain();
			msg.what = MSG_LOAD;
			msg.obj = reply;
			handler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = MSG_NODATA;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD:
				// Parsing comes first so the new adapter reads the new list.
				parseToApplyRecord((String) msg.obj);
				th_waiting_layout.setVisibility(View.GONE);
				initListView(); 
				String tip_data = "";
				// Both tips differ only in the leading word; the commission is shown in red.
				if(isSuccess){
					tip_data = "<font color=\"black\">成功提现</font><font color=\"red\">"+commission+"</font><font color=\"black\">元，提现到账时间一般在24小时以内可以完成</font>";
				}else{
					tip_data = "<font color=\"black\">可提现</font><font color=\"red\">"+commission+"</font><font color=\"black\">元，提现到账时间一般在24小时以内可以完成</font>";
				}   
				tv_tip.setText(Html.fromHtml( tip_data));

				break;
			case MSG_NODATA:
				th_waiting_layout.setVisibility(View.GONE);
				tv_nodata.setVisibility(View.VISIBLE);
				String tip_nodata = "";
				if(isSuccess){
					tip_nodata = "<font color=\"black\">成功提现</font><font color=\"red\">"+commission+"</font><font color=\"black\">元，提现到账时间一般在24小时以内可以完成</font>";
				}else{
					tip_nodata = "<font color=\"black\">可提现</font><font color=\"red\">"+commission+"</font><font color=\"black\">元，提现到账时间一般在24小时以内可以完成</font>";
				}   
				tv_tip.setText(Html.fromHtml( tip_nodata)); 
				break; 
			default:
				break;
			}
		}
	};

	public void parseToApplyRecord(String json) { 
		// A new list each call, so the reload after a success replaces rows instead of appending.
		apply_list = new ArrayList<ApplyRecord>();	
 
		// The header uses the same record type; getView recognises it by its label values.
		record = new ApplyRecord();
		record.add_time = "时间";
		record.cash="提取金额(元)";
		record.commission_balance="余额（元）";
		record.status="状态";
		apply_list.add(record);
		
		try {
			JSONObject job = new JSONObject(json);
			JSONArray array = job.getJSONArray("a");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				record = new ApplyRecord();

				// Appending "000" multiplies the value by 1000 as text, e.g. "1500000000" becomes
				// "1500000000000", before TimeTool formats it.
				record.add_time= TimeTool.getTimeByString(item.getString("add_time")+"000"); 
				record.cash= item.getString("cash"); 
				record.commission_balance= item.getString("commission_balance");
				record.status= item.getString("status"); 
 
				apply_list.add(record);
			}
		} catch (JSONException e) {
			// On a parse error the header and any rows read so far stay in the list.
			e.printStackTrace();
		}

	}

	/**
	 * 检测是否正确
	 */
	public boolean checkMoney(String s_money) { 
		boolean valid = false;
		// With a dot, the input must split into exactly two parts, an integer part of up to seven
		// digits (may be empty) and a fractional part shorter than three characters: "12.5" and
		// ".5" pass, "12.345" fails, and "5." fails because split drops the trailing empty part.
		// Without a dot, up to nine digits pass; the empty string also matches, but click rejects
		// it first.
		if (s_money.contains(".")) {
			String[] parts = s_money.split("\\.");
			if ( parts.length==2
					&&parts[0].matches("[0-9]{0,7}")
					&& parts[1].length()<3 ) {
				if(parts[1].matches("[0-9]")){ 
				}
				valid = true;
			}
		} else {
			if (s_money.matches("[0-9]{0,9}")) {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * 提现确认弹框
	 * @param money
	 * @param number
	 */
	public void showDailog(final String money,final String number){ 
		AlertDialog.Builder builder = new AlertDialog.Builder(WSApplyCommissionActivity.this);  
		builder.setMessage("确认提现"+money+"元到XXXX"+number+"的账户？") ;   
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				// If isConnect reports false, nothing is sent and the button stays enabled.
				if(!isConnect()){
					return;
				}
				
				openProgress = new OpenProgress(WSApplyCommissionActivity.this, "数据提交中..."); 
				openProgress.create();
				openProgress.showDialog();
				// The button stays disabled while the request is in flight, so the same withdrawal
				// cannot be submitted twice.
				btn_ok.setEnabled(false);
				
				AppRequest arqe = AppRequest.newInstance(WSApplyCommissionActivity.this);
				arqe.pushVar("api", "drawcash");
				arqe.pushVar("userid", store_id);
				arqe.pushVar("cash", money);
				arqe.request(new AppResponse.Listener<String>() { 
					@Override
					public void onSucceed(AppDataMap dmap) { 
						Toast.makeText(WSApplyCommissionActivity.this, "提现成功", Toast.LENGTH_SHORT).show();
						openProgress.closeDialog();
						isSuccess = true;
						// It stays disabled after success; only onFailed enables it again.
						btn_ok.setEnabled(false);
						// The reload reuses the background path; handler then shows the success
						// wording because isSuccess is already true.
						new Thread(new Runnable() {
							public void run() {
								loadApplyRecord();
							}
						}).start();
					} 
					@Override
					public void onFailed(AppDataMap dmap) { 
						// The failure toast shows the message header from the response.
						Toast.makeText(WSApplyCommissionActivity.this, dmap.getHead("message"), Toast.LENGTH_SHORT).show();
						openProgress.closeDialog();
						btn_ok.setEnabled(true);
					} 
				}); 
			} 
		});
		 
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
			} 
		}); 
		AlertDialog alertDialog = builder.create(); 
		alertDialog.show();  
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Falls through to super in every case, so back still behaves normally; the result is set
		// only after a success.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK: 
			if(isSuccess){
				Intent intent = new Intent();
				intent.putExtra("money", s_money); 
				setResult(RESULT_OK, intent);
			}
			break; 
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class MBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			if(apply_list.size()==0){
				// A side effect of counting; the adapter never hides tv_nodata again.
				tv_nodata.setVisibility(View.VISIBLE);
			}
			return apply_list.size();
		}

		@Override
		public Object getItem(int position) { 
			return apply_list.get(position);
		}

		@Override
		public long getItemId(int position) { 
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {  
			ViewHolder holder = null;
			// Views are inflated only when no recycled row is offered; otherwise the cached holder
			// is reused.
			if (view == null) { 
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.applycommission_item, null);
				holder.tv_date = (TextView)view.findViewById(R.id.tv_date); 
				holder.tv_commission = (TextView)view.findViewById(R.id.tv_commission); 
				holder.tv_cashCommission = (TextView)view.findViewById(R.id.tv_cashCommission); 
				holder.tv_status = (TextView)view.findViewById(R.id.tv_status); 
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			record = apply_list.get(position); 
			String s_date = record.add_time;
			
			// The header label is left as is; other dates longer than four characters lose their
			// first two, e.g. "2015-06-01" becomes "15-06-01".
			if(s_date!=null&&"时间".equals(s_date)){
				//do nothing
			}else if(s_date!=null&&s_date.length()>4){
				s_date = s_date.substring(2, s_date.length());
			}
			holder.tv_date.setText(s_date); 
			holder.tv_commission.setText(record.cash); 
			holder.tv_cashCommission.setText(record.commission_balance); 
			String status = record.status;
 
			// Status "0" shows a red in-progress label, the header label is shown as is, and any
			// other value, null included, shows the completed label.
			if(status!=null && "0".equals(status)){
				holder.tv_status.setText(Html.fromHtml("<font color=\"red\">提交中</font>"));
			}else if(status!=null && "状态".equals(status)){
				holder.tv_status.setText(Html.fromHtml("状态"));
			}else{
				holder.tv_status.setText("已完成");
			}
			
			return view;
		}
		
		/**
		 * Caches the four text views of one row so getView avoids repeated findViewById calls.
		 */
		class ViewHolder{
			TextView tv_date;
			TextView tv_commission;
			TextView tv_cashCommission;
			TextView tv_status;
		}
		
	}
	
 

}
