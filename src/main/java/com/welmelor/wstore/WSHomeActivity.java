/*
 * Hosts four child activities as tabs and switches between them from a radio group. onCreate loads
 * the icons and radio buttons, registers each tab under a tag, and maps each radio button's id to
 * a switch by tag plus a changeTabStatus call with the matching index. changeTabStatus gives the
 * chosen tab its selected icon and blue text, and resets the other three to their normal icon and
 * black text.
 */
package com.welmelor.wstore;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;

import com.welmelor.wlbmobilepos.R;

public class WSHomeActivity extends TabActivity {
	TabHost tabHost;
	/**
	 * Drawables are named by tab index, then state: the second digit is 0 for the normal icon and
	 * 1 for the selected one. For example, drawable21 is the selected order icon.
	 */
	private Drawable drawable00, drawable01;
	private Drawable drawable10, drawable11;
	private Drawable drawable20, drawable21;
	private Drawable drawable30, drawable31;
	
	private RadioButton rbtn_normal, rbtn_goods, rbtn_order, rbtn_more;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		tabHost = getTabHost();
		// Must run before any changeTabStatus call, which reads the drawables and radio buttons
		// assigned here.
		getAndInitDrawable();
		
		//概况
		Intent intent = new Intent(this, WSShopStatusActivity.class);
				
		// setCurrentTabByTag looks up the tag given to newTabSpec, so a tag changed here must also
		// be changed in the radio switch below.
		TabHost.TabSpec spec = tabHost.newTabSpec("概况").setIndicator("概况").setContent(intent);
		tabHost.addTab(spec);
				
		//商品
		Intent intent1 = new Intent(this, WSCheckProductActivity.class);
		spec = tabHost.newTabSpec("商品").setIndicator("商品").setContent(intent1);
		tabHost.addTab(spec);
		
		//业绩
		Intent intent2 = new Intent(this, WSOrderActivity3.class);
		spec = tabHost.newTabSpec("业绩").setIndicator("业绩").setContent(intent2);
		tabHost.addTab(spec);
		
		//更多
		Intent intent3 = new Intent(this, WSMoreActivity.class);
		spec = tabHost.newTabSpec("更多").setIndicator("更多").setContent(intent3);
		tabHost.addTab(spec);
		
		tabHost.setCurrentTab(0);
				
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each radio id selects its tab by tag, then restyles the buttons using the same
				// index that changeTabStatus documents.
				switch(checkedId) {
				case R.id.rbtn_normal :
					tabHost.setCurrentTabByTag("概况");
					changeTabStatus(0);
					break;
				case R.id.rbtn_goods:
					tabHost.setCurrentTabByTag("商品");
					changeTabStatus(1);
					break;
				case R.id.rbtn_order :
					tabHost.setCurrentTabByTag("业绩");
					changeTabStatus(2);
					break;
				case R.id.rbtn_more :
					tabHost.setCurrentTabByTag("更多");
					changeTabStatus(3);
					break;
				}
			}
		});
		// Styles the buttons for the first tab at startup, matching setCurrentTab(0) above.
		changeTabStatus(0);
	}
	
	/**
	 * @param index 0：概况， 1：商品， 2:业绩， 3：更多
	 */
	public void changeTabStatus(int index) {
		
		// Every case sets all four buttons, so the result does not depend on the previous state.
		// An index outside 0 to 3 changes nothing.
		switch(index) {
		case 0 :
			rbtn_normal.setCompoundDrawables(null, drawable01, null, null);
			rbtn_goods.setCompoundDrawables(null, drawable10, null, null);
			rbtn_order.setCompoundDrawables(null, drawable20, null, null);
			rbtn_more.setCompoundDrawables(null, drawable30, null, null);
			
			rbtn_normal.setTextColor(getResources().getColor(R.color.blue));
			rbtn_goods.setTextColor(getResources().getColor(R.color.black));
			rbtn_order.setTextColor(getResources().getColor(R.color.black));
			rbtn_more.setTextColor(getResources().getColor(R.color.black));
			break;
		case 1:
			rbtn_normal.setCompoundDrawables(null, drawable00, null, null);
			rbtn_goods.setCompoundDrawables(null, drawable11, null, null);
			rbtn_order.setCompoundDrawables(null, drawable20, null, null);
			rbtn_more.setCompoundDrawables(null, drawable30, null, null);
			
			rbtn_normal.setTextColor(getResources().getColor(R.color.black));
			rbtn_goods.setTextColor(getResources().getColor(R.color.blue));
			rbtn_order.setTextColor(getResources().getColor(R.color.black));
			rbtn_more.setTextColor(getResources().getColor(R.color.black));
			break;
		case 2:
			rbtn_normal.setCompoundDrawables(null, drawable00, null, null);
			rbtn_goods.setCompoundDrawables(null, drawable10, null, null);
			rbtn_order.setCompoundDrawables(null, drawable21, null, null);
			rbtn_more.setCompoundDrawables(null, drawable30, null, null);
			
			rbtn_normal.setTextColor(getResources().getColor(R.color.black));
			rbtn_goods.setTextColor(getResources().getColor(R.color.black));
			rbtn_order.setTextColor(getResources().getColor(R.color.blue));
			rbtn_more.setTextColor(getResources().getColor(R.color.black));
			break;
		case 3:
			rbtn_normal.setCompoundDrawables(null, drawable00, null, null);
			rbtn_goods.setCompoundDrawables(null, drawable10, null, null);
			rbtn_order.setCompoundDrawables(null, drawable20, null, null);
			rbtn_more.setCompoundDrawables(null, drawable31, null, null);
			
			rbtn_normal.setTextColor(getResources().getColor(R.color.black));
			rbtn_goods.setTextColor(getResources().getColor(R.color.black));
			rbtn_order.setTextColor(getResources().getColor(R.color.black));
			rbtn_more.setTextColor(getResources().getColor(R.color.blue));
			break;
		}
	}
	
	public void getAndInitDrawable() {
		drawable00 = getResources().getDrawable(R.drawable.tab_shopstatus_normal);
		// setCompoundDrawables draws with the drawable's existing bounds, so each icon is given
		// bounds of its minimum width and height before use.
		drawable00.setBounds(0, 0, drawable00.getMinimumWidth(), drawable00.getMinimumHeight());
		drawable01 = getResources().getDrawable(R.drawable.tab_shopstatus_selected);
		drawable01.setBounds(0, 0, drawable01.getMinimumWidth(), drawable01.getMinimumHeight());
		drawable10 = getResources().getDrawable(R.drawable.tab_goods_normal);
		drawable10.setBounds(0, 0, drawable10.getMinimumWidth(), drawable10.getMinimumHeight());
		drawable11 = getResources().getDrawable(R.drawable.tab_goods_selected);
		drawable11.setBounds(0, 0, drawable11.getMinimumWidth(), drawable11.getMinimumHeight());
		drawable20 = getResources().getDrawable(R.drawable.tab_order_normal);
		drawable20.setBounds(0, 0, drawable20.getMinimumWidth(), drawable20.getMinimumHeight());
		drawable21 = getResources().getDrawable(R.drawable.tab_order_selected);
		drawable21.setBounds(0, 0, drawable21.getMinimumWidth(), drawable21.getMinimumHeight());
		drawable30 = getResources().getDrawable(R.drawable.tab_more_normal);
		drawable30.setBounds(0, 0, drawable30.getMinimumWidth(), drawable30.getMinimumHeight());
		drawable31 = getResources().getDrawable(R.drawable.tab_more_selected);
		drawable31.setBounds(0, 0, drawable31.getMinimumWidth(), drawable31.getMinimumHeight());
		
		// The radio buttons are found here as well, so changeTabStatus works only after this
		// method has run.
		rbtn_normal = (RadioButton)findViewById(R.id.rbtn_normal);
		rbtn_goods = (RadioButton)findViewById(R.id.rbtn_goods);
		rbtn_order = (RadioButton)findViewById(R.id.rbtn_order);
		rbtn_more = (RadioButton)findViewById(R.id.rbtn_more);
	}
}
