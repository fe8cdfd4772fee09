/*
 * Shows six inflated order pages in a swipeable ViewPager, with a row of six tab labels above
 * them. onCreate builds every page up front in findView, hands them to the pager adapter in
 * initViewPager, then wires listeners in clickView; that order matters because both later steps
 * use the views findView creates. Tapping a label moves the pager to that label's index. Every
 * page change, whether by tap or swipe, goes through the page-change listener, which recolors the
 * labels. currentTextView is the state shared between setup and that listener and points at the
 * label shown red.
 */
package com.welmelor.wstore;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.util.ArrayList;
import java.util.List;

public class WSOrderActivity2 extends BasicActivity {
	/**
	 * Page roots inflated in findView; each is added once to the pager's list in this order, so
	 * its position matches the tab index given to MOnClickListener.
	 */
	View v_allOrder,v_notPay,v_notSend,v_sended,v_completed,v_canceled;
	/**
	 * Date fields looked up inside v_allOrder's layout, not the activity layout, so they exist
	 * only after that page has been inflated.
	 */
	EditText et_start,et_end;
	private ViewPager mPager;//页卡内容   
    private List<View> listViews; // Tab页面列表   
    private TextView t1, t2, t3;
    private TextView tv_all,tv_notpay,tv_notsend,tv_sended,tv_completed,tv_canceled;
    private ViewPager vp_order;
    private int offset = 0;
    private int currIndex = 0;
    MOnClickListener mClickListener;
    /**
     * Label currently painted red; onPageSelected turns it black before pointing it at the newly
     * selected label.
     */
    TextView currentTextView;
    
    LayoutInflater mInflater;
  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		// The inflater must be ready before findView, which uses it to build every page.
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findView();
		initViewPager(); // 初始化ViewPager   
	    clickView();
	}


	
	/**
	 * 找到控件
	 */
	public  void findView(){
		mPager = (ViewPager) findViewById(R.id.vp_order);
		tv_all=(TextView)findViewById(R.id.tv_all);
		tv_notpay=(TextView)findViewById(R.id.tv_notpay);
		tv_notsend=(TextView)findViewById(R.id.tv_notsend);
		tv_sended=(TextView)findViewById(R.id.tv_sended);
		tv_completed=(TextView)findViewById(R.id.tv_completed);
		tv_canceled=(TextView)findViewById(R.id.tv_canceled);
		// Same view id as mPager, so both fields refer to one ViewPager.
		vp_order=(ViewPager)findViewById(R.id.vp_order);
		// Pages are inflated with no parent so the adapter can attach each one to the pager later
		// in instantiateItem.
		v_allOrder = mInflater.inflate(R.layout.allorder, null);
		v_notPay = mInflater.inflate(R.layout.notpayorder, null);
		v_notSend = mInflater.inflate(R.layout.nosendorder, null);
		v_sended =  mInflater.inflate(R.layout.sendedorder, null);
		v_completed =  mInflater.inflate(R.layout.completedorder, null);
		v_canceled =  mInflater.inflate(R.layout.canceledorder, null);
		
		et_start=(EditText) v_allOrder.findViewById(R.id.et_start);
		et_end=(EditText) v_allOrder.findViewById(R.id.et_end);
		
		
		
		
	}



	/**
	 * 点击事件
	 */
	public void clickView(){
		// Each label carries its page index, 0 to 5, which must match the order the pages are
		// added in initViewPager.
		tv_all.setOnClickListener(new MOnClickListener(0));
		tv_notpay.setOnClickListener(new MOnClickListener(1));
		tv_notsend.setOnClickListener(new MOnClickListener(2));
		tv_sended.setOnClickListener(new MOnClickListener(3));
		tv_completed.setOnClickListener(new MOnClickListener(4));
		tv_canceled.setOnClickListener(new MOnClickListener(5));
		et_start.setOnTouchListener(new MOnTouchListener(1));
		et_end.setOnTouchListener(new MOnTouchListener(2));
		
	}
	
	/**
	 * Touch handler for the two date fields, with tag 1 for et_start and 2 for et_end; onTouch
	 * returns true, which tells Android the event is handled, so the field's own touch processing
	 * does not run.
	 */
	class MOnTouchListener implements View.OnTouchListener{

		int tag;
		public MOnTouchListener(int tag){
			this.tag=tag;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			return true;
		}
		
		
	}
	
	class MOnClickListener implements View.OnClickListener{
		int index;
		public MOnClickListener(int i){
			this.index=i;
		}
		@Override
		public void onClick(View v) {
			// Every listed label id leads to the same call with the stored index, so the switch
			// only filters out views without one of these ids; e.g. tapping tv_sended, built with
			// index 3, shows the fourth page.
			switch (v.getId()) {
			case R.id.tv_all:
				mPager.setCurrentItem(index);
				break;
			case R.id.tv_notpay:
				mPager.setCurrentItem(index);
				break;
			case R.id.tv_notsend:
				mPager.setCurrentItem(index);
				break;
			case R.id.tv_sended:
				mPager.setCurrentItem(index);
				break;
			case R.id.tv_completed:
				mPager.setCurrentItem(index);
				break;
			case R.id.tv_canceled:
				mPager.setCurrentItem(index);
				break;

			default:
				break;
			}
			
		}
		
	}
	
	
	/**
	 * 初始化viewpage，控制左右滑动的改变字体颜色等
	 */
	public void initViewPager(){
		listViews = new ArrayList<View>();   
       
        listViews.add(v_allOrder);   
        listViews.add(v_notPay);   
        listViews.add(v_notSend);  
        listViews.add(v_sended);
        listViews.add(v_completed);
        listViews.add(v_canceled);
        // setAdapter comes before setCurrentItem so the pager has pages to select.
        mPager.setAdapter(new MPagerAdapter(listViews));   
        mPager.setCurrentItem(0);   
        // Position 0 is highlighted by hand because the page-change listener is only attached
        // below, so it does not run for this first selection.
        currentTextView=tv_all;
        tv_all.setTextColor(getResources().getColor(R.color.red));
        mPager.setOnPageChangeListener(new MOnPageChangeListener());   
	}
	
	class MOnPageChangeListener implements ViewPager.OnPageChangeListener {
		 
	     public void onPageScrollStateChanged(int state) {   
	     }   

	     public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {   
	     }   

	     public void onPageSelected(int position) {   
	         
	         // Each case paints the new label red, turns the previously recorded label black and
	         // records the new one; a position outside 0 to 5 changes nothing. Swiping from page 0
	         // to 1 turns tv_notpay red and tv_all black.
	         switch (position) {   
	         case 0:   
	             
	             tv_all.setTextColor(getResources().getColor(
	 					R.color.red));
	             currentTextView.setTextColor(getResources().getColor(
		 					R.color.black));
	             currentTextView=tv_all;
	             break;   
	         case 1:   
	        	 tv_notpay.setTextColor(getResources().getColor(
		 					R.color.red));
	        	 currentTextView.setTextColor(getResources().getColor(
	 					R.color.black));
	        	 currentTextView=tv_notpay;
	             break;   
	         case 2:   
	        	 tv_notsend.setTextColor(getResources().getColor(
	 					R.color.red));
	        	 currentTextView.setTextColor(getResources().getColor(
	 					R.color.black));
	        	 currentTextView=tv_notsend;
	             break;   
	         case 3:   
	        	 tv_sended.setTextColor(getResources().getColor(
		 					R.color.red));
	        	 currentTextView.setTextColor(getResources().getColor(
		 					R.color.black));
	        	 currentTextView=tv_sended;
	             break;  
	         case 4:   
	        	 tv_completed.setTextColor(getResources().getColor(
			 		R.color.red));
	        	 currentTextView.setTextColor(getResources().getColor(
		 					R.color.black));
	        	 currentTextView=tv_completed;
	             break;  
	         case 5:   
	        	 tv_canceled.setTextColor(getResources().getColor(
	 			 		R.color.red));
	        	 currentTextView.setTextColor(getResources().getColor(
			 			R.color.black));
	        	 currentTextView=tv_canceled;
	             break;  
	         }   
	     }   

	 }   
	
	 /**
	  * Serves the fixed list of prebuilt views: pages are attached to and removed from the pager
	  * as it asks, but the same view objects are reused, so state inside a page view stays with
	  * it.
	  */
	 class MPagerAdapter extends PagerAdapter {   
	       
	        List<View> mListViews;   
	          
	        public MPagerAdapter(List<View> mListViews) {   
	            this.mListViews = mListViews;   
	        }   
	       
	        @Override   
	        public void destroyItem(View container, int position, Object object) {   
	            ((ViewPager) container).removeView(mListViews.get(position));   
	        }   
	          
	        @Override   
	        public int getCount() {   
	            return mListViews.size();   
	        }   
	       
	        @Override   
	        public Object instantiateItem(View container, int position) {   
	            ((ViewPager) container).addView(mListViews.get(position), 0);   
	            // The page view itself is returned as the key object, which is why
	            // isViewFromObject can compare by identity.
	            return mListViews.get(position);   
	        }   
	       
	        @Override   
	        public boolean isViewFromObject(View view, Object object) {   
	            return view == (object);   
	        }   
	    }   
	
}
