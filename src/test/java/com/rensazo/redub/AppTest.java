package com.rensazo.redub;

import com.parse.Parse;
import com.rensazo.redub.stubs.Host;
import com.rensazo.redub.stubs.ParseServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * The app as a user starts it: the Parse and MediaStore stand-ins, then RedubApp and RedubActivity
 * from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static ParseServer sServer;
	protected ActivityController<RedubActivity> mController;
	protected RedubActivity mActivity;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = Host.startParse();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Before
	public void registerMediaStore() {
		Host.registerMediaStore();
	}

	@After
	public void finish() {
		if (mController != null)
			mController.pause().stop().destroy();
	}

	/** Parse keeps its setup in statics that outlive the test's Application; RedubApp sets it up again. */
	@After
	public void resetParse() throws Exception {
		for (String m : new String[]{"destroy", "disableLocalDatastore"}) {
			Method reset = Parse.class.getDeclaredMethod(m);
			reset.setAccessible(true);
			reset.invoke(null);
		}
	}

	protected RedubActivity start() {
		mController = Robolectric.buildActivity(RedubActivity.class).setup();
		return mActivity = mController.get();
	}

	protected static void pump(BooleanSupplier until, Object... frameOwners) throws Exception {
		Host.pump(until, 15000, frameOwners);
	}
}
