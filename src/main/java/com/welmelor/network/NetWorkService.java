/*
 * Bound Android service that answers network, location and language queries. onBind hands every
 * client the same CheckNet binder, which implements INetWork, so clients reach its methods through
 * the returned IBinder. isOpenNetwork checks the active connection step by step and, when a Wi-Fi
 * entry is reported, confirms reachability with a ping; each failure becomes a toast through the
 * handler. getLocation and getLanguage return nothing and instead write their results into the
 * "user_info" SharedPreferences. The location listener kept in a field is the only state that
 * outlives a call, and onDestroy unregisters it.
 */
package com.welmelor.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.welmelor.wlbmobilepos.R;

import java.util.Locale;

public class NetWorkService extends Service {

	/**
	 * Non-static inner class, so its methods can use the service's context, handler and fields.
	 */
	private final class CheckNet extends Binder implements INetWork {

		/**
		 * 网络是否可用，并且可以上网
		 */
		@Override
		public boolean isOpenNetwork() {
			boolean flag = false;
			// Fetched again on every call and stored in the shared field, replacing the previous
			// value.
			manager = (ConnectivityManager) NetWorkService.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Each failed check shows a toast (through the main thread's handler) and returns
			// false, so calling this also produces UI output.
			if (manager.getActiveNetworkInfo() != null) {
				if (manager.getActiveNetworkInfo().isAvailable()) {
					if (manager.getActiveNetworkInfo().isConnected()) {
						// getNetworkInfo(TYPE_WIFI) describes the Wi-Fi network type rather than
						// the active connection, so the ping runs whenever the device reports a
						// Wi-Fi entry, whichever network is active.
						if (manager
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
							// Blocks until the ping process exits, up to its 10-second deadline,
							// so calling isOpenNetwork on the main thread can stall it.
							boolean is_connected = NetWorkService
									.checkConnentiongByPing();
							if (is_connected) {
								flag = true;
							} else {
								flag = false;
								handler.sendEmptyMessage(R.string.netDisable);
							}
						} else {
							// Without a Wi-Fi entry, a connected active network is accepted
							// without a ping.
							flag = true;
						}
					} else {
						flag = false;
						handler.sendEmptyMessage(R.string.netDisable);
					}
				} else {
					flag = false;
					// An active network that is not available shows netNotConnect; the other
					// failures show netDisable.
					handler.sendEmptyMessage(R.string.netNotConnect);
				}
			} else {
				flag = false;
				handler.sendEmptyMessage(R.string.netDisable);
			}
			return flag;
		}

		@Override
		public void getLocation() {
			// Does nothing when the network provider is disabled. Otherwise it stores the last
			// known fix at once, if there is one, and then registers for later updates.
			LocationManager locaManager = (LocationManager) NetWorkService.this.getSystemService(Context.LOCATION_SERVICE) ;
			if(locaManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				Location location = locaManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ;
				if(location != null){
					SharedPreferences sp = NetWorkService.this.getSharedPreferences("user_info", MODE_PRIVATE) ;
					SharedPreferences.Editor editor = sp.edit() ;
					// Coordinates are stored as decimal strings made by concatenating the doubles,
					// e.g. 31.2 becomes "31.2"; commit writes synchronously.
					editor.putString("lat", location.getLatitude()+"") ;
					editor.putString("lon", location.getLongitude()+"");
					editor.commit() ;
				}
				LocationListener locationListener = new LocationListener() {
					
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}
					
					@Override
					public void onProviderEnabled(String provider) {
							
					}
					
					@Override
					public void onProviderDisabled(String provider) {
						
					}
					
					@Override
					public void onLocationChanged(Location location) {
						// Same keys as the initial fix, so each later fix overwrites the stored
						// lat and lon.
						if(location != null){
							SharedPreferences sp = NetWorkService.this.getSharedPreferences("user_info", MODE_PRIVATE) ;
							SharedPreferences.Editor editor = sp.edit() ;
							editor.putString("lat", location.getLatitude()+"") ;
							editor.putString("lon", location.getLongitude()+"");
							editor.commit() ;
						}
					}
				} ;
				
				// Updates come at most every 1000 ms and only after a move of 100 m; the listener
				// replaces the one of an earlier call and is removed when the service is destroyed.
				if (listener != null) {
					locaManager.removeUpdates(listener);
				}
				listener = locationListener;
				locaManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, locationListener) ;
						
			}
		}
		
		@SuppressWarnings("static-access")
		@Override
		public void getLanguage() {
			// Only the language code of the configuration locale is read, e.g. "en" for any
			// English locale.
			String language = NetWorkService.this.getResources().getConfiguration().locale.getLanguage() ;
			SharedPreferences sp = NetWorkService.this.getSharedPreferences("user_info", MODE_PRIVATE) ;
			SharedPreferences.Editor editor = sp.edit() ;
			// Uses contains rather than equals. A language matching neither branch writes nothing,
			// so any language value already stored stays unchanged.
			if(language.contains("en")){
				editor.putString("language", "en") ;
			}else if(language.contains("zh")){
				editor.putString("language", "zh") ;
			}
			editor.commit() ;
		}


	}

	/**
	 * Created once per service instance and returned to every bind.
	 */
	IBinder ibinder = new CheckNet();
	ConnectivityManager manager;
	/**
	 * Listener registered by the latest getLocation call, or null if none; getLocation and
	 * onDestroy read it to unregister.
	 */
	LocationListener listener;

	/**
	 * Shows the toast of the string id sent, on the main thread whatever thread the check ran on.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the string resource id sent by isOpenNetwork.
			Toast.makeText(NetWorkService.this,
					NetWorkService.this.getResources().getString(msg.what), Toast.LENGTH_LONG)
					.show();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return ibinder;
	}

	@Override
	public void onDestroy() {
		// Unregistering here stops location callbacks once the service is gone.
		if (listener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
		}
		super.onDestroy();
	}

	/**
	 * <p>功能:ping方式检测网络<br>
	 */
	public static boolean checkConnentiongByPing() {
		// Sends one echo request (-c 1) with a 10-second deadline (-w 10) and treats exit status 0
		// as reachable. A nonzero status, an interruption or a failure to start the process all
		// give false.
		boolean flag = false;
		java.lang.Process process = null;
		try {
			process = Runtime.getRuntime().exec(
					"ping -c 1 -w 10 " + "202.108.22.5");
			int status;
			status = process.waitFor();
			if (status == 0) {
				flag = true;
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
}
