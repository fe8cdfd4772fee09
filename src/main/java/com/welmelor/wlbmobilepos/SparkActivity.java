/*
 * Startup screen. It binds the network service through the application context, stores a swipe
 * distance, runs the update check, and opens the login screen once the check broadcasts
 * "updata_fail". Its static fields are shared with other screens: activityList collects screens to
 * close together, obj points at the latest instance, and ibinder holds the service once it is
 * connected.
 */
package com.welmelor.wlbmobilepos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.welmelor.biz.UpdataHelper;
import com.welmelor.network.INetWork;
import com.welmelor.network.NetWorkService;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: SparkActivity
 * @Description: 启动页:绑定网络服务,检查版本更新,然后进入登录页
 * 
 */
public class SparkActivity extends BasicActivity {
	/** 收银各页面,退出时一起关闭 */
	public static List<Activity> activityList = new ArrayList<Activity>();
	public static SparkActivity obj;
	/** 网络服务,绑定成功前为null */
	public static INetWork ibinder;

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// As soon as the service connects, it is asked for language and location.
			ibinder = (INetWork) service;
			ibinder.getLanguage();
			ibinder.getLocation();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			ibinder = null;
		}
	};

	/** 版本检查结束(无更新、失败或取消更新)后进入登录页 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			startActivity(new Intent(SparkActivity.this, LoginActivity.class));
			// Finishing takes the startup screen off the back stack, so Back from login does not
			// come here.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spark);
		// The step after this stores a third of the screen width, for example 360 on a
		// 1080-pixel-wide display.
		obj = this;
		// 预览页右划返回的距离:屏宽的三分之一
		saveInt(getResources().getDisplayMetrics().widthPixels / 3);
		// 绑定在应用上,离开启动页后服务仍可用
		getApplicationContext().bindService(new Intent(this, NetWorkService.class), conn,
				Context.BIND_AUTO_CREATE);
		// Registered before the update check starts, so a broadcast sent during that check reaches
		// this screen.
		registerReceiver(receiver, new IntentFilter("updata_fail"));
		new UpdataHelper(this).updata();
	}

	@Override
	protected void onDestroy() {
		// Only the update receiver is removed here; the service binding belongs to the application
		// context and outlives this screen.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
