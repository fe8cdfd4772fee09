/*
 * Drives the app under Robolectric: the launcher runs with the network service's binder wired in
 * and must hand over to the login screen. Every layout in R.layout must inflate. The bound
 * service's network check and location listener are also exercised. launch is shared by the
 * launcher test, and AppRun.next reads the intent a screen starts.
 */
package com.welmelor.wlbmobilepos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;

import com.welmelor.AppRun;
import com.welmelor.network.INetWork;
import com.welmelor.network.NetWorkService;

/** The app starts from its launcher, and every layout it inflates inflates. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Starts the launcher as the host does (the network service bound) and waits for the next screen. */
	static Intent launch() throws Exception {
		AppRun.standIn();
		Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		// Makes bindService for NetWorkService deliver the binder of a real service instance, so
		// the launcher receives a binder instead of waiting on a connection that never comes.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetWorkService.class),
				Robolectric.setupService(NetWorkService.class).onBind(null));
		return AppRun.next(Robolectric.buildActivity(SparkActivity.class).setup().get());
	}

	@Test
	public void launcherReachesLogin() throws Exception {
		Intent next = launch();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The launcher keeps the binder in a static field, so it outlives the activity and later
		// screens can read it.
		assertNotNull(SparkActivity.ibinder);
		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.editText_phone) instanceof EditText);
		assertTrue(login.findViewById(R.id.button_login) instanceof Button);
		assertTrue(login.findViewById(R.id.button_Wlogin) instanceof Button);
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// R.layout's ids are public static int fields, so reflection walks them all. getInt(null)
		// reads a static field without an instance.
		for (Field f : R.layout.class.getFields()) {
			// Inflating with a null root only checks that the layout builds; no layout params are
			// attached.
			assertNotNull(f.getName(), host.getLayoutInflater().inflate(f.getInt(null), null));
		}
	}

	/** The network service: a check off the main thread with no network tells it there; one location listener, gone with the service. */
	@Test
	public void networkServiceChecksAndLocates() throws Exception {
		ServiceController<NetWorkService> service = Robolectric.buildService(NetWorkService.class).create();
		INetWork net = (INetWork) service.get().onBind(null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The check runs on its own thread because the test is about the off-main-thread case, and
		// the FutureTask hands its boolean back to this thread.
		FutureTask<Boolean> check = new FutureTask<Boolean>(net::isOpenNetwork);
		new Thread(check).start();
		assertFalse(check.get());
		// The toast is expected to be posted to the main looper, so it only shows once that looper
		// is drained.
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.netDisable), ShadowToast.getTextOfLatestToast());

		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		net.getLocation();
		net.getLocation();
		// Two getLocation calls must leave a single listener registered, not one per call.
		assertEquals(1, lm.getLocationUpdateListeners().size());
		service.destroy();
		// Destroying the service must unregister that listener.
		assertEquals(0, lm.getLocationUpdateListeners().size());
	}
}
