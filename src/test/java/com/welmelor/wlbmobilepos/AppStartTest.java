package com.welmelor.wlbmobilepos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.welmelor.network.NetWorkService;

import stubs.backend.BackendStandIn;

/** The app starts from its launcher, and every layout it inflates inflates. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Starts the launcher as the host does (the network service bound) and waits for the next screen. */
	static Intent launch() throws Exception {
		BackendStandIn.proxy(BackendStandIn.start(0));
		Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetWorkService.class),
				Robolectric.setupService(NetWorkService.class).onBind(null));
		Activity spark = Robolectric.buildActivity(SparkActivity.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
			next = shadowOf(spark).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void launcherReachesLogin() throws Exception {
		Intent next = launch();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(SparkActivity.ibinder);
		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.editText_phone) instanceof EditText);
		assertTrue(login.findViewById(R.id.button_login) instanceof Button);
		assertTrue(login.findViewById(R.id.button_Wlogin) instanceof Button);
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		for (Field f : R.layout.class.getFields()) {
			assertNotNull(f.getName(), host.getLayoutInflater().inflate(f.getInt(null), null));
		}
	}
}
