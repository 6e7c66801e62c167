package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.velrevel.streamplayer.activities.NewMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as Android does it: the manifest's launcher activity is started through the real
 * MyApp, each activity the app starts is created in turn (a task stack bottom first), and the one
 * on top is printed and drawn to target/start-N.png. A first start ends on the intro, a second one
 * (the user reopening the app) on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void firstStartShowsIntroThenHome() throws Exception {
		Host.bindOwnServices();
		// The remote config is asked of this machine, where nothing answers at the start.
		Host.pointAt("http://127.0.0.1:9");
		assertEquals(Intro.class, start(1).getClass());
		assertEquals(NewMainActivity.class, start(2).getClass());
	}

	private Activity start(int run) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		launcher.setClassName(app, found.get(0).activityInfo.name);
		List<Activity> stack = new ArrayList<>();
		List<Intent> pending = new ArrayList<>();
		pending.add(launcher);
		while (!pending.isEmpty()) {
			Intent next = pending.remove(0);
			Activity activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			stack.add(activity);
			// Robolectric hands started intents back last first; a task stack starts bottom first.
			List<Intent> started = new ArrayList<>();
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, i);
			pending.addAll(started);
		}
		Activity top = stack.get(stack.size() - 1);
		for (int i = stack.size() - 1; i >= 0 && top.isFinishing(); i--) top = stack.get(i);
		System.out.println("start " + run + " reached " + top.getClass().getName());
		View decor = top.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", "start-" + run + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return top;
	}
}
