/*
 * Checks three things: that ConfigActivity saves PicQuality and IsShowAd where Config.GetConfig
 * reads them and shows them again on reopening, AboutActivity's title, feedback button and ad
 * strip, and GetConfig's defaults per network type. open() reaches each screen through
 * MainActivity's options menu, so the item numbers must follow the menu's order: 0 for settings
 * and 1 for about.
 */
package brasavel.ireaderserver.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import lib.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The annotation is spelled out in full because the import of lib.Config takes the short name
 * Config.
 */
@org.robolectric.annotation.Config(shadows = AppHarness.RealTabActivity.class)
public class SettingsTest extends AppHarness {
	/** Opens the screen behind Main's options menu item at the given place. */
	private static <T extends Activity> T open(int item) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openOptionsMenu();
		// The cast to Activity reaches ShadowActivity's options menu and started-intent queue.
		main.onOptionsItemSelected(shadowOf((Activity) main).getOptionsMenu().getItem(item));
		return startNext(main);
	}

	@Test
	public void savesSettings() {
		ConfigActivity config = open(0);
		config.findViewById(R.id.rbtnHigh).performClick();
		config.findViewById(R.id.rbtnHideAd).performClick();
		config.findViewById(R.id.btnSaveConfig).performClick();
		// Reading back through GetConfig on the same context shows the save landed where the app
		// reads settings.
		Config saved = Config.GetConfig(config);
		assertEquals("High", saved.PicQuality);
		assertFalse(saved.IsShowAd);
		assertEquals("保存设置成功", ShadowToast.getTextOfLatestToast());
		assertTrue(config.isFinishing());
		// Reopening proves the form loads the saved values rather than the defaults.
		config = open(0);
		assertTrue(((RadioButton) config.findViewById(R.id.rbtnHigh)).isChecked());
		assertTrue(((RadioButton) config.findViewById(R.id.rbtnHideAd)).isChecked());
	}

	@Test
	public void aboutShowsVersion() {
		AboutActivity about = open(1);
		assertEquals("漫画小人书  v5.0", ((TextView) about.findViewById(R.id.txtTitle)).getText().toString());
		// performClick returns true only when a click listener ran, so this asserts that the
		// feedback button has one.
		assertTrue(about.findViewById(R.id.btnFeedBack).performClick());
		// Ads are on by default and a network is up.
		assertEquals(View.VISIBLE, about.findViewById(R.id.layoutAd).getVisibility());
	}

	@Test
	public void configDefaults() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			// Each pass installs a connected network of the given type before GetConfig runs.
			// Nothing is saved in this test, so both reads give defaults: High on wifi, Normal on
			// mobile, and ads on.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
					true, NetworkInfo.State.CONNECTED));
			Config config = Config.GetConfig(app);
			assertEquals(type == ConnectivityManager.TYPE_WIFI ? "High" : "Normal", config.PicQuality);
			assertTrue(config.IsShowAd);
		}
	}
}
