/*
 * Drives the app from Splash through every screen it opens, building each one as it is started and
 * collecting them in start order. The last one collected is reported as the screen shown. The
 * target system property is copied into the Splash intent, so when the property is unset the extra
 * is null. Each collected activity is then drawn to a picture.
 */
package com.alridor.android.whereleb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: runs the app in its host, Robolectric, with the backend stand-in in-process.
 *   mvn -B -ntp test -Dtest=StartApp [-Dtarget=movies|events|news|gas]
 * It starts the launcher activity Splash (with the "target" extra a notification would put), opens
 * each screen it starts in turn, writes a picture of each to target/start-<Screen>.png and prints
 * which screen shows. It is left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Rule
	public TestBackend backend = new TestBackend();

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Splash.class);
		intent.putExtra("target", System.getProperty("target"));
		List<Activity> screens = new ArrayList<Activity>();
		screens.add(Robolectric.buildActivity(Splash.class, intent).setup().get());

		// nextStarted waits for the first intent of a batch. The inner loop then drains the rest
		// of the batch without waiting. The outer loop ends once a wait yields nothing.
		for (Intent next = SplashTest.nextStarted(); next != null; next = SplashTest.nextStarted()) {
			// Screens started together come newest first.
			List<Intent> started = new ArrayList<Intent>();
			for (; next != null; next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
				started.add(next);
			}
			// Reversing puts the batch in start order, so a screen opened over another is built
			// after it and ends up later in the list.
			Collections.reverse(started);
			for (Intent i : started) {
				Class<? extends Activity> screen = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
				screens.add(Robolectric.buildActivity(screen, i).setup().get());
			}
		}
		// Lets the screens' downloads land.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}

		for (Activity screen : screens) {
			View view = screen.getWindow().getDecorView();
			// Measuring and laying out at exactly 480 by 800 gives the decor view a size to draw
			// at, matching the bitmap below.
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/start-" + screen.getClass().getSimpleName() + ".png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		System.out.println("Screen shown: " + screens.get(screens.size() - 1).getClass().getSimpleName());
	}
}
