/*
 * Launches the activity under Robolectric and checks the state startup leaves behind. It checks
 * that the DkvPianoSearch plugin object already exists in the plugin manager and that the page the
 * web view loaded is a bundled asset.
 */
package com.dalratix.dkv.enspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raldavex.DkvPianoSearch;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchLoadsPageWithPluginMadeAtStart() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		SystemWebView webView = activity.findViewById(100);

		// Read without getPlugin, which would make the plugin on demand.
		PluginManager pluginManager = webView.getCordovaWebView().getPluginManager();
		// The private pluginMap is read by reflection, so an entry found here was made during
		// startup rather than by this lookup.
		Field pluginMap = PluginManager.class.getDeclaredField("pluginMap");
		pluginMap.setAccessible(true);
		assertTrue(((Map<?, ?>) pluginMap.get(pluginManager)).get("DkvPianoSearch") instanceof DkvPianoSearch);

		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		// Opening the asset throws if www/index.html is not packaged, so this proves the loaded
		// URL names a real file.
		activity.getAssets().open("www/index.html").close();

		// Drives the lifecycle through to destroy so that the activity and its plugins are torn
		// down after the test.
		controller.pause().stop().destroy();
	}
}
