/*
 * Gives each test a running backend server, a new DataAccess singleton and the loaded
 * configuration, and stops the server afterwards. As a JUnit rule, its before() runs ahead of the
 * test class's @Before methods and its after() runs after the test. The static helpers serve the
 * tests that use the rule: waitFor drives the main looper while background work finishes,
 * splashDone prepares the profile that screens expect, and logged searches the server's log.
 */
package com.alridor.android.whereleb;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alridor.android.whereleb.data.DataAccess;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * For one test: the backend stand-in on the port of the host setting, with fresh seed data, a
 * fresh DataAccess (a process-wide singleton that would otherwise carry caches from test to test)
 * and the configuration loaded as Splash loads it (a static that would otherwise still hold an
 * earlier test's Application).
 */
public class TestBackend extends ExternalResource {

	/**
	 * Null until before() completes. JUnit's ExternalResource skips after() when before() throws,
	 * so stop() is never called on a server that did not start.
	 */
	public BackendServer server;

	@Override
	protected void before() throws Throwable {
		// This runs before anything calls DataAccess.getInstance(), so the first call in the test
		// builds a new instance.
		resetDataAccess();
		Configuration.LoadConfig(null, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), true);
		// Uri.getPort gives -1 when the host setting names no port, so that setting must carry an
		// explicit port.
		server = BackendServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.host)).getPort());
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Drops the DataAccess singleton, as a new process of the app starts without one. */
	static void resetDataAccess() throws ReflectiveOperationException {
		// The field is static, hence the null target passed to set. If the field is renamed,
		// getDeclaredField throws NoSuchFieldException and every test using the rule fails.
		Field instance = DataAccess.class.getDeclaredField("dAccess");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * What Splash leaves behind for the screens after it besides the configuration: the profile,
	 * which gives DataAccess its web access.
	 */
	public static void splashDone() {
		DataAccess.getInstance().getAuthenticationProfile();
	}

	/** Runs the main looper until the condition holds, for at most 10 s, and tells whether it held. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// A hundred rounds with a 100 ms sleep make up the 10 s. idle() runs posted main-thread
		// work before each check, and the sleep gives other threads, such as those handling server
		// replies, time to post more. A timeout only returns false, so callers that need the
		// condition wrap the result in assertTrue.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** The first line the server logged of that kind, or null. */
	public String logged(String kind) {
		for (String line : server.log()) {
			// The space after kind stops one kind from matching a longer kind that begins with it.
			if (line.startsWith(kind + " ")) {
				return line;
			}
		}
		return null;
	}
}
