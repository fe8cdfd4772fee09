package com.welmelor.wlbmobilepos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.welmelor.AppRun;
import com.welmelor.network.NetWorkService;

/** The app starts from its launcher, and every layout it inflates inflates. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Starts the launcher as the host does (the network service bound) and waits for the next screen. */
	static Intent launch() throws Exception {
		AppRun.standIn();
		Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetWorkService.class),
				Robolectric.setupService(NetWorkService.class).onBind(null));
		return AppRun.next(Robolectric.buildActivity(SparkActivity.class).setup().get());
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
