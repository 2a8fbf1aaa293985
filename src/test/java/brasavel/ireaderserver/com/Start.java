/*
 * Boots the app as a launcher would, from the manifest's launcher intent, then renders the whole
 * window into a PNG. HostTabHost stands in for ShadowTabHost.addTab so that indicators really
 * enter the tab bar and the first tab's screen is moved into the host's content frame; without it
 * the picture would show no tabs. GraphicsMode NATIVE lets Robolectric draw real pixels, which the
 * Canvas and Bitmap steps need.
 */
package brasavel.ireaderserver.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's part of starting the app (README: the start command): with the stub book server up
 * and external storage mounted, launches MainActivity from the manifest's launcher intent, prints
 * the screen's title and tab labels and writes target/start.png.
 */
@Config(shadows = {AppHarness.RealTabActivity.class, Start.HostTabHost.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHarness {
	/**
	 * What the device does for a TabHost: each indicator goes into the tab bar, and the first
	 * tab's activity runs and shows in the tab content.
	 */
	@Implements(TabHost.class)
	public static class HostTabHost extends ShadowTabHost {
		/**
		 * Robolectric injects the TabHost that this shadow stands behind.
		 */
		@RealObject
		TabHost tabHost;

		@Implementation
		@Override
		protected void addTab(TabHost.TabSpec spec) {
			// Adding the indicator to the TabWidget is what later lets getChildTabViewAt find each
			// label.
			tabHost.getTabWidget().addView(shadowOf(spec).getIndicatorAsView());
			// The count is 1 only right after the first tab is added, so only that tab's activity
			// is started, as the device shows the current tab only.
			if (tabHost.getTabWidget().getTabCount() == 1) {
				tabHost.getTabWidget().setCurrentTab(0);
				Intent intent = shadowOf(spec).getContentAsIntent();
				Activity tab = start(intent);
				ViewGroup content = tab.findViewById(android.R.id.content);
				View view = content.getChildAt(0);
				// A view that still has a parent cannot be added to another parent, so it is taken
				// out of the tab activity's content frame before it joins the host's tabcontent.
				content.removeView(view);
				((ViewGroup) tabHost.findViewById(android.R.id.tabcontent)).addView(view);
			}
		}
	}

	@Test
	public void start() throws Exception {
		// The launch intent comes from the package manager, so the start uses what the manifest
		// declares.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// The first-start upgrade dialog must be gone before the screen is printed and drawn.
		waitFor("the first start's cache upgrade", () -> !ShadowDialog.getLatestDialog().isShowing());

		System.out.println("Title: " + main.getTitle());
		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Labels are read from txtTabName in each indicator that HostTabHost placed in the
			// bar.
			System.out.println("Tab: " + ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.txtTabName)).getText());
		}

		View screen = main.getWindow().getDecorView();
		// EXACTLY forces a 480x800 measure, and layout then places the tree in that box before
		// drawing.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		// The bitmap matches the laid-out size, so the whole window is captured.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen: target/start.png");
	}
}
