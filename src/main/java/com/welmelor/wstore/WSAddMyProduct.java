/*
 * Drives a screen that either publishes a new product or, when started with the extra
 * "upadta_flag" equal to "update", edits the product named by "goods_id". In edit mode a worker
 * thread fetches the product as JSON and posts MSG_LOADSUCCESS, and the main-thread handler then
 * fills the form and loads up to four images with Volley. Images are picked through PicDialog2 for
 * a result. On submit, checkDataForm validates the form, and a worker thread uploads the chosen
 * local files, keeps the server names it gets back in fields, and sends the product data as one
 * GET request. The handler receives every outcome, closes the progress dialog, and on success
 * returns RESULT_OK with "flag" = "add" before finishing.
 */
package com.welmelor.wstore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.welmelor.tool.HttpAssist;
import com.welmelor.tool.StringRevert;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.tool.WLBLog;
import com.welmelor.widget.OpenProgress;
import com.welmelor.widget.PicDialog2;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSAddMyProduct extends BasicActivity {
	/**
	 * name_, comment_, price_, stock_ and imagePath_ hold the values loadInfo reads in edit mode;
	 * imagePath_ is overwritten with the uploaded main image's server name in updateUpLoadSignPic
	 * and is sent as default_image.
	 */
	private String comment_;
	private String price_;
	private String name_;
	private String imagePath_;
	private String image_url2;
	private String image_url3;
	private String image_url4;
	private String tag_;
	private String stock_;
	/**
	 * new_image2 to new_image4 receive the server names of extra images uploaded during an edit,
	 * one per slot.
	 */
	private String new_image1;
	private String new_image2;
	private String new_image3;
	private String new_image4;
	/**
	 * old_image1 to old_image4 keep the image names loadInfo found; updateInfo compares old_image2
	 * to old_image4 with the new ones to choose which parameters to send.
	 */
	private String old_image1;
	private String old_image2;
	private String old_image3;
	private String old_image4;
	private RelativeLayout th_waiting_layout;
	private RadioGroup rg_freight; // 包邮不包邮按钮
	private Button bt_addMore;
	private RadioButton rb_freight;
	private RadioButton rb_nofreight;
	private ImageButton ib_del1; // 删除图片按钮
	private ImageButton ib_del2;
	private ImageButton ib_del3;
	/**
	 * prod_img2 to prod_img4 hold the server names returned by uploadMorePic in add mode; a slot
	 * never uploaded stays null, and string concatenation appends it to the request as the text
	 * null.
	 */
	private String prod_img3;
	private String prod_img4;
	private String prod_img2;
	private ImageButton ib_pic4;
	private ImageButton ib_pic5;
	private ImageButton ib_pic3;
	private Bitmap mainBitmap;
	private String imagePath;

	/**
	 * Request codes that onActivityResult branches on: REQ_PIC for the main image, REQ_PIC2 for an
	 * extra image.
	 */
	public static final int REQ_PIC = 121;
	public static final int REQ_PIC2 = 122;

	private ImageView iv_addpic; // 添加图片
	private EditText et_cap; // 描述
	private EditText et_price; // 价格
	private EditText et_store; // 库存量
	private String price; // 窗体-价格
	private String store; // 窗体-货存量
	private String cap; // 窗体-描述
	private String name; // 窗体-商品名
	private String imagePath1; // 商品一的图片

	private CheckBox cb_free; // 免费复选框
	private EditText et_name; // 商品名称
	private String s_picNum = "3";

	/**
	 * Set when the user deletes extra slot 3, 4 or 5; updateInfo reports an existing server image
	 * with no replacement only when its flag is set.
	 */
	private boolean isMove1 = false;
	private boolean isMove2 = false;
	private boolean isMove3 = false;

	/**
	 * isFree mirrors the free checkbox. isFreight mirrors the freight radio group and starts true,
	 * so tag 2 is sent if the user never touches the group.
	 */
	private boolean isFree = false;
	private boolean isFreight = true;
	private String user_id;
	private String upadte_flag;
	private String goods_id;
	/**
	 * Shared by the sequential uploadMorePic calls on one worker thread: reset to true before the
	 * loop, cleared by any failed upload.
	 */
	private boolean isMoreUploadSuccess = true;
	/**
	 * Codes that worker threads post to the handler, because only the main thread may touch views.
	 */
	public static final int MSG_PICSUCCESS = 21;
	public static final int MSG_PICFAIL = 22;
	public static final int MSG_INFOSUCCESS = 23;
	public static final int MSG_LOADSUCCESS = 24;
	public static final int MSG_UPDATESUCCESS = 25;
	public static final int MSG_UPDATEFAIL = 26;
	public static final int MSG_LOADFAIL = 27;
	private String prod_img;
	private OpenProgress openProgress;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * handleMessage runs on the UI thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// All images are uploaded; the product request is blocking network I/O, so it moves to
			// a new worker thread instead of running here.
			case MSG_PICSUCCESS:
				new Thread(new Runnable() {

					@Override
					public void run() {
						uploadinfo();
					}
				}).start();
				break;
			case MSG_PICFAIL:
				openProgress.closeDialog();
				showToast("商品添加失败，请重试");
				break;

			// Add succeeded: the caller gets RESULT_OK and the activity closes.
			case MSG_INFOSUCCESS:
				openProgress.closeDialog();
				showToast("发布成功");
				Intent intent = new Intent();
				intent.putExtra("flag", "add");
				setResult(RESULT_OK, intent);
				finish();
				break;
			// Views are filled only now because loadInfo ran off the UI thread; the waiting
			// overlay then hides.
			case MSG_LOADSUCCESS:
				initView();
				th_waiting_layout.setVisibility(View.GONE);
				break;
			case MSG_UPDATESUCCESS:
				openProgress.closeDialog();
				showToast("修改成功");
				Intent intent3 = new Intent();
				intent3.putExtra("flag", "add");
				setResult(RESULT_OK, intent3);
				finish();
				break;
			case MSG_UPDATEFAIL:
				openProgress.closeDialog();
				showToast("商品修改失败，请重试");
				break;
			// On load failure the form stays empty but remains usable.
			case MSG_LOADFAIL:
				th_waiting_layout.setVisibility(View.GONE);
				showToast("商品信息加载失败");
				break;
			}
		}

	};
	/**
	 * Records which extra slots ("3", "4", "5") hold an image; bt_addMore picks the first missing
	 * one, the delete buttons remove entries, and the add-mode upload loop walks it in order.
	 */
	private ArrayList<String> picNums = new ArrayList<String>();
	/**
	 * Local file paths chosen for extra slots 3, 4 and 5, in that order.
	 */
	private String imagePath2;
	private String imagePath3;
	private String imagePath4;
	/**
	 * Server names of existing extra images, defaulting to "" so that a product with, say, one
	 * extra image requests slots 4 and 5 from the bare base address; the empty error listeners
	 * ignore those results.
	 */
	private String personal_pic_ = "";
	private String personal_pic2_ = "";
	private String personal_pic3_ = "";
	private String personal_pic4_ = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mynewproduct);
		// Only "update" in "upadta_flag" selects edit mode; null or any other value means add
		// mode.
		Intent intent = getIntent();
		if (intent != null) {
			user_id = intent.getStringExtra("user_id");
			upadte_flag = intent.getStringExtra("upadta_flag");
			goods_id = intent.getStringExtra("goods_id");

		}
		// findView must run before click, because click registers listeners on the views findView
		// assigns.
		findView();

		click();

		if ("update".equals(upadte_flag)) {

			// The overlay stays visible until the handler receives MSG_LOADSUCCESS or
			// MSG_LOADFAIL.
			th_waiting_layout.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadInfo();
				}
			}).start();
		}
	}

	/**
	 *@Description 回显商品信息
	 */
	public void loadInfo(){
		
		// Runs on a worker thread; the fetch blocks until the server answers.
		String url = "http://store.example/dbFun.php?method=getMyGoodsInfo&goods_id="+goods_id;
		String data = UrlInfTool.getStringFromURL(url);
		WLBLog.i(this, data);
		// A null response, or one of 7 characters or fewer, skips parsing and ends in
		// MSG_LOADFAIL.
		if(data != null && data.length() > 7){
			data = data.trim();
			// The trimmed text passes through StringRevert.revert before it is parsed as JSON.
			data = StringRevert.revert(data);
			try {
				JSONObject jsonObject = new JSONObject(data);
				name_ = jsonObject.getString("goods_name");
				comment_ = jsonObject.getString("description");
				price_ = jsonObject.getString("price");
				stock_ = jsonObject.getString("stock");
				imagePath_ = jsonObject.getString("default_image");
				// old_image1 keeps the original main image name before any upload can replace
				// imagePath_.
				old_image1 = imagePath_;
				JSONArray array = jsonObject.getJSONArray("img_url");
				// Entries map by position to slots 3, 4 and 5 and mark those slots present in
				// picNums; entries after the third are ignored.
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					switch (i) {
					case 0:
						personal_pic_ = obj.getString("image_url");
						old_image2 = personal_pic_;
						picNums.add("3");
						break;
					case 1:
						personal_pic2_ = obj.getString("image_url");
						old_image3 = personal_pic2_;
						picNums.add("4");
						break;
					case 2:
						personal_pic3_ = obj.getString("image_url");
						old_image4 = personal_pic3_;
						picNums.add("5");
						break;

					default:
						break;
					}

				}

				// A tags value other than "1" or "2" leaves tag_ unset and isFreight at its
				// current value.
				String tags = jsonObject.getString("tags");
				if ("2".equals(tags)) { //包邮
					tag_ = "2";
					isFreight = true;
				} else if ("1".equals(tags)){  // 1表示需要邮费
					tag_ = "1";
					isFreight = false;
				}
				
				Message msg  = Message.obtain();
				msg.what = MSG_LOADSUCCESS;
				handler.sendMessage(msg);
				// The return skips the failure message; only a JSON error or a short response
				// reaches it.
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		handler.sendEmptyMessage(MSG_LOADFAIL);
	}
	/**
	 *@Description 给控件设置数据
	 */
	public void initView() {
		// Called on the UI thread after MSG_LOADSUCCESS.
		et_name.setText(name_);
		et_cap.setText(comment_);
		et_store.setText(stock_);
		// Only the exact text "0.00" counts as free, so "0" would be shown as a price. Because
		// click() already registered the checkbox listener, setChecked(true) also disables and
		// clears the price field.
		if (price_ != null && price_.equals("0.00")) {
			cb_free.setChecked(true);
			isFree = true;
		} else {
			et_price.setText(price_);
			isFree = false;
		}
		// Checking a radio button fires the group listener, which sets isFreight again.
		if ("2".equals(tag_)) { //包邮
			rb_freight.setChecked(true);
		} else if ("1".equals(tag_)) {
			rb_nofreight.setChecked(true);
		}
		
		// Each name is appended to the base address. Width and height 0 mean no downscaling, and
		// RGB_565 uses 2 bytes per pixel. Volley delivers responses on the main thread, and errors
		// leave the view unchanged.
		RequestQueue mQueue = Volley.newRequestQueue(this);
		ImageRequest imRequest1 = new ImageRequest("http://store.example/"+ imagePath_,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						iv_addpic.setImageBitmap(response);
					}

				} , 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}

				});

		mQueue.add(imRequest1);
		// Extra slot 3 uses the first img_url entry.
		ImageRequest imRequest2 = new ImageRequest("http://store.example/"+ personal_pic_,
				new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				ib_pic3.setImageBitmap(response);
			}
				
		} , 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
			
		});
		
		mQueue.add(imRequest2);
		// Extra slot 4 uses the second img_url entry.
		ImageRequest imRequest3 = new ImageRequest("http://store.example/"+ personal_pic2_,
				new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				ib_pic4.setImageBitmap(response);
			}
			
		} , 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
			
		});
		mQueue.add(imRequest3);
		// Extra slot 5 uses the third img_url entry.
		ImageRequest imRequest4 = new ImageRequest("http://store.example/"+ personal_pic3_,
				new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				ib_pic5.setImageBitmap(response);
			}
			
		} , 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
					}
					
		});
		mQueue.add(imRequest4);

	}
	/**
	 *@Description findView
	 */
	public void findView() {
		// Each cast must match the view type declared in the mynewproduct layout, or a
		// ClassCastException is thrown.
		th_waiting_layout = (RelativeLayout) findViewById(R.id.th_waiting_layout);
		iv_addpic = (ImageView) findViewById(R.id.iv_addpic);
		et_cap = (EditText) findViewById(R.id.et_cap);
		et_price = (EditText) findViewById(R.id.et_price);
		et_store = (EditText) findViewById(R.id.et_store);
		et_name = (EditText) findViewById(R.id.et_name);
		cb_free = (CheckBox) findViewById(R.id.cb_free);
		rg_freight = (RadioGroup) findViewById(R.id.rg_freight);
		
		// Each field clears its hint on focus and restores it on blur.
		et_name.setOnFocusChangeListener(new MOnFocusChangeListener());
		et_cap.setOnFocusChangeListener(new MOnFocusChangeListener());
		et_price.setOnFocusChangeListener(new MOnFocusChangeListener());
		et_store.setOnFocusChangeListener(new MOnFocusChangeListener());

		ib_pic3 = (ImageButton) findViewById(R.id.ib_pic3);
		ib_pic4 = (ImageButton) findViewById(R.id.ib_pic4);
		ib_pic5 = (ImageButton) findViewById(R.id.ib_pic5);
		ib_del3 = (ImageButton) findViewById(R.id.ib_del3);
		ib_del2 = (ImageButton) findViewById(R.id.ib_del2);
		ib_del1 = (ImageButton) findViewById(R.id.ib_del1);
		bt_addMore = (Button) findViewById(R.id.bt_addMore);

		rb_freight = (RadioButton) findViewById(R.id.rb_freight);
		rb_nofreight = (RadioButton) findViewById(R.id.rb_nofreight);

	}
	/**
	 * Chooses the restored hint by view id; any id other than the four fields is ignored.
	 */
	class MOnFocusChangeListener implements View.OnFocusChangeListener{

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch (v.getId()) {
			case R.id.et_name:
				if(hasFocus){
					((EditText)v).setHint("");
				}else{
					((EditText)v).setHint("添加商品名");
				}
				
				break;
			case R.id.et_cap:
				if(hasFocus){
					((EditText)v).setHint("");
				}else{
					((EditText)v).setHint("没有内容点击添加内容");
				}
				
				break;
			case R.id.et_price:
				if(hasFocus){
					((EditText)v).setHint("");
				}else{
					((EditText)v).setHint("输入数字");
				}
				
				break;
			case R.id.et_store:
				if(hasFocus){
					((EditText)v).setHint("");
				}else{
					((EditText)v).setHint("输入数字");
				}
				
				break;

			default:
				break;
			}
		}
		
	}
	/**
	 *@Description  网上商城-我要开店-发布商品事件处理(Activity的click象征性的跳转)
	 */
	public void click() {

		// 免费
		cb_free.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking free empties and disables the price field, so checkDataForm skips the
				// price checks; unchecking re-enables the field but does not restore the old text.
				if (isChecked) {
					et_price.setEnabled(false);
					et_price.setText("");
					et_price.setHint("输入数字");
					et_price.clearFocus();
					isFree = true;
				} else {
					et_price.setEnabled(true);
					isFree = false;
				}

			}
		});
		// 运费
		rg_freight.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other checked id leaves isFreight unchanged.
				if (checkedId == R.id.rb_freight) {
					isFreight = true;
				} else if (checkedId == R.id.rb_nofreight) {
					isFreight = false;
				}
			}

		});

		// A long press reveals the slot's delete button; returning false leaves the long click
		// unconsumed. onTouchEvent hides the button again.
		ib_pic3.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				ib_del1.setVisibility(View.VISIBLE);
				return false;
			}

		});
		ib_pic4.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				ib_del2.setVisibility(View.VISIBLE);
				return false;
			}

		});
		ib_pic5.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				ib_del3.setVisibility(View.VISIBLE);
				return false;
			}

		});
		// Deleting frees slot 3 in picNums so bt_addMore can fill it again, and flags the removal
		// for updateInfo.
		ib_del1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ib_del1.setVisibility(View.GONE);
				picNums.remove("3");
				isMove1 = true;
				ib_pic3.setImageBitmap(null);
				ib_pic3.setVisibility(View.GONE);
			}
		});
		ib_del2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ib_del2.setVisibility(View.GONE);
				picNums.remove("4");
				isMove2 = true;
				ib_pic4.setImageBitmap(null);
				ib_pic4.setVisibility(View.GONE);
			}
		});
		ib_del3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ib_del3.setVisibility(View.GONE);
				picNums.remove("5");
				isMove3 = true;
				ib_pic5.setImageBitmap(null);
				ib_pic5.setVisibility(View.GONE);
			}
		});
		// Asks PicDialog2 for the lowest free slot in the order 3, 4, 5; for example, picNums
		// ["3", "5"] requests "4". With all three present it only shows the limit toast.
		bt_addMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!picNums.contains("3")){
					Intent intent = new Intent(WSAddMyProduct.this,
							PicDialog2.class);
					intent.putExtra("picNum", "3");
					startActivityForResult(intent, REQ_PIC2);
				}else if(!picNums.contains("4")){
					Intent intent = new Intent(WSAddMyProduct.this,
							PicDialog2.class);
					intent.putExtra("picNum", "4");
					startActivityForResult(intent, REQ_PIC2);
				}else if(!picNums.contains("5")){
					Intent intent = new Intent(WSAddMyProduct.this,
							PicDialog2.class);
					intent.putExtra("picNum", "5");
					startActivityForResult(intent, REQ_PIC2);
				}else {
					Toast.makeText(WSAddMyProduct.this, "最多可以添加三张图片", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 *@Description  onclick 事件处理
	 *@param v
	 */
	public void click(View v) {
		// Dispatches by view id; ids other than the two handled do nothing.
		switch (v.getId()) {
		case R.id.iv_addpic:
			// The main image uses picNum "2" and REQ_PIC, so onActivityResult sends it to
			// imagePath1.
			Intent intent = new Intent(WSAddMyProduct.this, PicDialog2.class);
			intent.putExtra("picNum", "2");
			startActivityForResult(intent, REQ_PIC);
			break;

		case R.id.bt_ok:
			// checkDataForm also copies the form text into name, cap, price and store, which the
			// request builders read later; isConnect runs only for a valid form.
			if (checkDataForm()&&isConnect()) {
				// Every outcome path below posts a message whose handler case closes this dialog.
				openProgress = new OpenProgress(this,
						getResources().getString(R.string.datacosubmitting));
				openProgress.create();
				openProgress.showDialog();
				if ("update".equals(upadte_flag)) {
					
					new Thread(new Runnable() {

						@Override
						public void run() {
							updateInfo();
						}
					}).start();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Add mode uploads the main image first; if it fails, no extra image
							// is uploaded.
							String response = HttpAssist.formUpload(
									user_id, imagePath1, "product", "0");
							try {
								JSONObject jObject = new JSONObject(response);
								String code = jObject.getString("code");
								if ("0".equals(code)) {
									prod_img = jObject
											.getString("prod_img");
									//上传更多图片
									isMoreUploadSuccess = true;
									// Slots upload one by one in picNums order, with "3", "4", "5"
									// mapped to indexes 1, 2, 3; a failure clears the shared flag
									// but the loop goes on.
									for (String num : picNums) {
										if("3".equals(num)){
											uploadMorePic(1, imagePath2);
										}else if("4".equals(num)){
											uploadMorePic(2, imagePath3);
										}else if("5".equals(num)){
											uploadMorePic(3, imagePath4);
										}
									}

									// Only when every extra upload succeeded does MSG_PICSUCCESS
									// trigger uploadinfo.
									if(isMoreUploadSuccess){
										Message msg = new Message();
										msg.what = MSG_PICSUCCESS;
										handler.sendMessage(msg);
									}else {
										Message msg = new Message();
										msg.what = MSG_PICFAIL;
										handler.sendMessage(msg);
									}
									
								} else {
									Message msg = new Message();
									msg.what = MSG_PICFAIL;
									handler.sendMessage(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Message msg = new Message();
								msg.what = MSG_PICFAIL;
								handler.sendMessage(msg);
							}
						}
					}).start();
				}

			}

			break;
		}
	}
	/**
	 *@Description 修改商品信息
	 */
	public void updateInfo() {
		
		// One message is reused: it starts as MSG_UPDATEFAIL, becomes MSG_UPDATESUCCESS only on
		// code "0", and each path sends it once.
		Message msg = Message.obtain();
		msg.what = MSG_UPDATEFAIL;
		// Non-empty paths upload in the order main, 2, 3, 4, and the else-if chain stops at the
		// first failure; for example, a null imagePath1 and a failed imagePath2 upload sends
		// failure without trying 3 or 4.
		if(imagePath1 != null && !"".equals(imagePath1) && !updateUpLoadSignPic(imagePath1, 1)){
			handler.sendMessage(msg);
		}else if(imagePath2 != null && !"".equals(imagePath2) && !updateUpLoadSignPic(imagePath2, 2)){
			handler.sendMessage(msg);
		}else if(imagePath3 != null && !"".equals(imagePath3) && !updateUpLoadSignPic(imagePath3, 3)){
			handler.sendMessage(msg);
		}else if(imagePath4 != null && !"".equals(imagePath4) && !updateUpLoadSignPic(imagePath4, 4)){
			handler.sendMessage(msg);
		}else {
			// 拼接修改商品信息的请求地址
			StringBuffer sb = new StringBuffer("http://store.example/");
			sb.append("dbFun.php?method=updateGoodsInfo");
			// The edit request names the shipping parameter "tags", where uploadinfo uses "tag"; 1
			// means shipping is charged and 2 means free.
			if (!isFreight) { // 不包邮
				sb.append("&tags=1&");
			} else { // 包邮
				sb.append("&tags=2&");
			}
			sb.append("goods_id=" + goods_id);
			// The one-argument URLEncoder.encode uses the platform default charset; price, stock
			// and image names are appended unencoded.
			sb.append("&goods_name=" + URLEncoder.encode(name) + "&description="
					+ URLEncoder.encode(cap) + "&price=");
			if (isFree) {
				sb.append("0.00");
			} else {
				sb.append(price);
			}
			// default_image is either the loaded name or the new name set by updateUpLoadSignPic
			// for index 1.
			sb.append("&default_image="+imagePath_);
			// Per slot: a new image without an old one sends new only; old plus new sends both for
			// a replacement; old with no new and the slot deleted sends old only. An old image
			// that is neither replaced nor deleted sends nothing.
			if ((old_image2 == null || "".equals(old_image2)) && (new_image2 != null && !"".equals(new_image2))) {
				sb.append("&new_image2=" + new_image2);
			} else if((old_image2 != null && !"".equals(old_image2)) && (new_image2 != null && !"".equals(new_image2))){
				sb.append("&old_image2=" + old_image2).append("&new_image2=" + new_image2);
			}else if((old_image2 != null && !"".equals(old_image2)) && (new_image2 == null || "".equals(new_image2)) && isMove1){
				sb.append("&old_image2=" + old_image2);
			}
			if ((old_image3 == null || "".equals(old_image3)) && (new_image3 != null && !"".equals(new_image3))) {
				sb.append("&new_image3=" + new_image3);
			} else if((old_image3 != null && !"".equals(old_image3)) && (new_image3 != null && !"".equals(new_image3))){
				sb.append("&old_image3=" + old_image3).append("&new_image3=" + new_image3);
			}else if((old_image3 != null && !"".equals(old_image3)) && (new_image3 == null || "".equals(new_image3)) && isMove2){
				sb.append("&old_image3=" + old_image3);
			}
			if ((old_image4 == null || "".equals(old_image4)) && (new_image4 != null && !"".equals(new_image4))) {
				sb.append("&new_image4=" + new_image4);
			} else if((old_image4 != null && !"".equals(old_image4)) && (new_image4 != null && !"".equals(new_image4))){
				sb.append("&old_image4=" + old_image4).append("&new_image4=" + new_image4);
			}else if((old_image4 != null && !"".equals(old_image4)) && (new_image4 == null || "".equals(new_image4)) && isMove3){
				sb.append("&old_image4=" + old_image4);
			}
			sb.append("&stock=" + store);
			WLBLog.i(this, sb.toString());
			// Only code "0" in the JSON reply counts as success; anything unparsable ends in
			// MSG_UPDATEFAIL.
			String response = UrlInfTool.getStringFromURL(sb.toString());
			try {
				JSONObject jObject = new JSONObject(response);
				String code = jObject.getString("code");
				if("0".equals(code)){
					msg.what = MSG_UPDATESUCCESS;
					handler.sendMessage(msg);
				}else {
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendMessage(msg);
			}
			// The log runs after the message is already posted, so it does not delay the UI.
			WLBLog.i(this, "str---" + StringRevert.revert(response));
		}
	}
	/**
	 *@Description 上传图片变
	 */
	public boolean updateUpLoadSignPic(String imagePath,int index) {
		
		// Uploads one file and stores the returned prod_img for index 1 to 4. An index outside 1
		// to 4 still returns true without storing anything, while a non-zero code or a parse error
		// returns false.
		String response = HttpAssist.formUpload(user_id,imagePath, "product", "0");
		try {
			JSONObject jObject = new JSONObject(response);
			String code = jObject.getString("code");
			if ("0".equals(code)) {
				switch (index) {
				case 1:
					imagePath_ = jObject.getString("prod_img");
					break;
				case 2:
					new_image2 = jObject.getString("prod_img");
					break;
				case 3:
					new_image3 = jObject.getString("prod_img");
					break;
				case 4:
					new_image4 = jObject.getString("prod_img");
					break;
				}
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 *@Description 上传多张图片
	 */
	public void uploadMorePic(int index,String picUrl) {
		
		// Index 1, 2 or 3 fills prod_img2, 3 or 4. Failure is reported only through
		// isMoreUploadSuccess, never by a return value.
		String response = HttpAssist.formUpload(user_id, picUrl, "product", "0");
		try {
			JSONObject jObject = new JSONObject(response);
			String code = jObject.getString("code");
			if ("0".equals(code)) {
				if (index == 1) {
					prod_img2 = jObject.getString("prod_img");
					WLBLog.i(this, "prod_img2---"+prod_img2);
				} else if (index == 2) {
					prod_img3 = jObject.getString("prod_img");
					WLBLog.i(this, "prod_img3---"+prod_img3);
				}else if (index == 3) {
					prod_img4 = jObject.getString("prod_img");
					WLBLog.i(this, "prod_img4---"+prod_img4);
				}
			} else {
				isMoreUploadSuccess = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			isMoreUploadSuccess = false;
		}
	}
	/**
	 *@Description 检查表单数据是否合法
	 */
	public boolean checkDataForm() {
		// The field copies happen before any check, whatever the result.
		boolean status = false;
		cap = et_cap.getText().toString();
		price = et_price.getText().toString();
		store = et_store.getText().toString();
		name = et_name.getText().toString();
		// A main image is required only in add mode, since an edit keeps the existing one. The
		// checks run in order and only the first failure is shown; for example, a valid price with
		// empty stock shows the stock toast.
		if(!"update".equals(upadte_flag) && (imagePath1 == null || "".equals(imagePath1.trim()))){
			showToast("您还没有添加商品图片呢");
		}else if (name == null || "".equals(name.trim())) {
			showToast("您还没有添加商品名呢");
		} else if (cap == null || "".equals(cap.trim())) {
			showToast("您还没有添加商品描述呢");
		} else if (!isFree) {
			if (price == null || "".equals(price.trim())) {
				showToast("您还没有添加商品价格呢");
			} else if (!isPrice(price.trim())) {
				showToast("商品价格格式有误");
			} else if (store == null || "".equals(store.trim())) {
				showToast("您还没有添加商品库存量呢");
			} else if (!checkStoreFormat(store.trim())) {
				showToast("库存量格式有误");
			} else {
				status = true;
			}

		} else if (store == null || "".equals(store.trim())) {
			showToast("您还没有添加商品库存量呢");
		} else if (!checkStoreFormat(store.trim())) {
			showToast("库存量格式有误");
		} else {
			status = true;
		}
		return status;
	}

	/**
	 *@Description 提示
	 */
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 *@Description 回调图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_PIC:
			if (resultCode == RESULT_OK) {
				imagePath = data.getStringExtra("imagePath");
				String picNum = data.getStringExtra("picNum");
				if (imagePath != null && !"".equals(imagePath)) {

					mainBitmap = BitmapFactory.decodeFile(imagePath);
					imagePath1 = imagePath;
					if ("2".equals(picNum)) {
						iv_addpic.setImageBitmap(mainBitmap);
					}
				}
			}
			break;
		case REQ_PIC2:
			if (resultCode == RESULT_OK) {
				imagePath = data.getStringExtra("imagePath");
				String picNum = data.getStringExtra("picNum");
				if (imagePath != null && !"".equals(imagePath)) {

					Bitmap moreBitmap = BitmapFactory.decodeFile(data
							.getStringExtra("imagePath"));
					if("3".equals(picNum)){
						ib_pic3.setImageBitmap(moreBitmap);
						ib_pic3.setVisibility(View.VISIBLE);
						picNums.add("3");
						imagePath2 = imagePath;
					}else if("4".equals(picNum)){
						ib_pic4.setImageBitmap(moreBitmap);
						ib_pic4.setVisibility(View.VISIBLE);
						picNums.add("4");
						imagePath3 = imagePath;
					}else if("5".equals(picNum)){
						ib_pic5.setImageBitmap(moreBitmap);
						ib_pic5.setVisibility(View.VISIBLE);
						picNums.add("5");
						imagePath4 = imagePath;
					}

				}
			}
			break;

		}
	}

	/**
	 *@Description onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 *@Description onPause
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 *@Description onStop
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 *@Description onDestroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 *@Description 检查输入的字符串是否为小数数
	 */
	public boolean isPrice(String str) {
		boolean status = false;
		// Splits on a literal dot. "12.50" gives ["12","50"] and passes; "12." gives one part
		// because the trailing empty string is dropped, and fails; ".5" passes since the integer
		// part may be empty. Only the length of the fraction is checked.
		if (str.contains(".")) {
			String[] parts = str.split("\\.");
			if (parts.length == 2
					&& parts[0].matches("[0-9]{0,7}")
					&& parts[1].length() < 3) {
				status = true;
			}
		} else {
			// Without a dot, up to 9 digits pass; an empty string also matches, but checkDataForm
			// rejects empty input earlier.
			if (str.matches("[0-9]{0,9}")) {
				status = true;
			}
		}
		return status;
	}

	/**
	 *@Description 检查字符串是数字
	 *@param str
	 */
	public boolean checkStoreFormat(String str) {
		// Accepts 0 to 9 digits, so signs, spaces and decimals fail.
		if (str.matches("[0-9]{0,9}")) {
			return true;
		}
		return false;
	}

	/**
	 *@Description 上传产品信息,子线程请求
	 */
	public void uploadinfo() {

		// Runs on a worker thread started by the handler after every image upload succeeded.
		StringBuilder sBuilder = new StringBuilder("http://store.example/");
		sBuilder.append("dbFun.php?method=addGoodsToMyStore&");
		if (!isFreight) { // 不包邮
			sBuilder.append("tag=1&");
		} else { // 包邮
			sBuilder.append("tag=2&");
		}
		// user_id is sent as my_store_id.
		sBuilder.append("my_store_id=" + user_id);
		sBuilder.append("&goods_name=" + URLEncoder.encode(name) + "&description="
				+ URLEncoder.encode(cap) + "&price=");
		if (isFree) {
			sBuilder.append("0.00");
		} else {
			sBuilder.append(price);
		}
		// prod_img comes from the main image upload in click(View).
		sBuilder.append("&image_url=" + prod_img);
		sBuilder.append("&image_url2=" + prod_img2);
		sBuilder.append("&image_url3=" + prod_img3);
		sBuilder.append("&image_url4=" + prod_img4);
		sBuilder.append("&stock=" + store);
	       

		WLBLog.i(this, sBuilder.toString());
		String response = UrlInfTool.getStringFromURL(sBuilder.toString());

		try {
			JSONObject jObject = new JSONObject(response);
			String code = jObject.getString("code");
			// A non-zero code is reported as MSG_PICFAIL, so the user sees the same toast as for a
			// failed upload.
			if ("0".equals(code)) {
				Message msg = new Message();
				msg.what = MSG_INFOSUCCESS;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = MSG_PICFAIL;
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = MSG_PICFAIL;
			handler.sendMessage(msg);
		}

	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity gets touches that no child view consumed; releasing one hides all three
		// delete buttons.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			
			ib_del3.setVisibility(View.GONE);
			ib_del2.setVisibility(View.GONE);
			ib_del1.setVisibility(View.GONE);
			break;
		}
		
		return super.onTouchEvent(event);
	}
	

}
