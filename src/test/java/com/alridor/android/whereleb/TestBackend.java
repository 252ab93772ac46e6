package com.alridor.android.whereleb;

import android.net.Uri;

import com.alridor.android.whereleb.data.DataAccess;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import backend.BackendServer;

/**
 * For one test: the backend stand-in on the port of the host setting, with fresh seed data, and a
 * fresh DataAccess (a process-wide singleton that would otherwise carry caches from test to test).
 */
public class TestBackend extends ExternalResource {

	public BackendServer server;

	@Override
	protected void before() throws Throwable {
		Field instance = DataAccess.class.getDeclaredField("dAccess");
		instance.setAccessible(true);
		instance.set(null, null);
		server = BackendServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.host)).getPort());
	}

	@Override
	protected void after() {
		server.stop();
	}
}
