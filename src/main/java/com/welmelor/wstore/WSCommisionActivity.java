/*
 * Commission screen: onCreate inflates the commission layout, then findView looks up the
 * commission total text and the MyListView before loadCommission runs, so loadCommission can rely
 * on both views being set.
 */
package com.welmelor.wstore;

import android.os.Bundle;
import android.widget.TextView;

import com.welmelor.model.Commission;
import com.welmelor.widget.MyListView;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.util.ArrayList;

/*******************************************************************************
 * 佣金管理
 ******************************************************************************/
public class WSCommisionActivity extends BasicActivity {
	private MyListView commission_list;
    /**
     * Starts empty when the activity is created.
     */
    ArrayList<Commission> commissions = new ArrayList<Commission>();
    private TextView tv_commission;
 	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.commission);
 		findView();
 		loadCommission();
 	}

 	public void findView() {
 	 
 		tv_commission = (TextView) findViewById(R.id.tv_commission);
 		commission_list = (MyListView) findViewById(R.id.commission_list);

 	}
 	public void loadCommission() {
 	}
}
