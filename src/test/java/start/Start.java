/*
 * Brings the backend up and proxies to it before the launcher activity is built, then drains the
 * main looper for about a second before reading the screen; the backend is stopped only after the
 * PNG is written.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

import backend.Backend;

/**
 * The program's start, as the host runs it: the backend stand-in on this machine, the proxy setting
 * pointing the app at it, then the manifest's LAUNCHER activity. Prints the screen's visible texts and
 * writes target/start.png. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Backend backend = new Backend();
		backend.start(0);
		backend.proxyHere();
		// Limiting the query to the app's own package keeps other launchers out; an empty result
		// makes get(0) throw.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible, so its decor view
		// is attached and laid out.
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
		// About one second in 20 ms steps, idling the main looper each time, so work posted from
		// other threads gets run before the screen is read.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getSimpleName());
		print(root);
		// createBitmap throws if the decor view was laid out with zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		backend.stop();
	}

	/**
	 * Depth first; isShown is false when the view or any ancestor is not visible, so a hidden
	 * subtree is skipped whole.
	 */
	private static void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
