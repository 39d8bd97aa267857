/*
 * Launches the app's launcher activity under Robolectric, with native graphics on a 360x640dp
 * xhdpi screen, prints the visible text of its view tree and saves a PNG of the decor view. A
 * station server is started on port 8015 when the port is free. When it is taken, the one already
 * listening is used, and only a server this test started is stopped in the finally block.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

/**
 * Starts the app in Robolectric as a launcher would: resolves the manifest's MAIN/LAUNCHER
 * activity, brings it up with the radio station stand-in on port 8015, prints what the screen
 * shows and writes target/screenshots/start.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		station.StationServer server = null;
		try {
			server = new station.StationServer(8015).start();
		} catch (BindException e) {
			System.out.println("Port 8015 is taken; using the station stand-in already there.");
		}
		try {
			// setPackage limits the lookup to this app's own launcher entry.
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
			assertNotNull("no launcher activity in the manifest", launcher);
			// The intent is made explicit so the activity is built with the same component the
			// launcher would target.
			launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
			Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
			// Idling runs the layout and other work posted during setup before the views are read.
			Shadows.shadowOf(Looper.getMainLooper()).idle();

			View root = activity.getWindow().getDecorView();
			System.out.println("Started " + launcher.activityInfo.name + ":");
			print(root, "  ");

			// The bitmap takes the decor view's laid-out size, and the view draws itself into it.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/screenshots/start.png");
			// The folder is created first, since FileOutputStream fails on a missing parent
			// directory.
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	/**
	 * Prints every visible view that shows non-empty text, including TextView subclasses such as
	 * buttons. It walks children depth first with the same indent, so the output is flat, and it
	 * skips a view that is not VISIBLE together with all of its children.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
