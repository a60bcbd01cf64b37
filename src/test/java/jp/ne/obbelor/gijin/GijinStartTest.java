/*
 * Checks the first screen and the user agent. A launch on a docomo network loads the home page
 * under the asset base URL with no "<##" text left in it. The app's user agent has the expected
 * shape and is the one set on the WebView.
 */
package jp.ne.obbelor.gijin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GijinStartTest extends GijinTestBase {

	@Test
	public void startsOnFilledHomePageWithAppUserAgent() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Set before launch. In the user agent checked below, "docomo" shows up as DOCOMO.
		shadowOf(tm).setNetworkOperatorName("docomo");
		Gijin gijin = start();

		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView(gijin)).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		assertTrue(page.data.contains("href=\"https://auth.app.example/auth/change/index.php\""));
		assertFalse(page.data.contains("<##"));

		String ua = gijin.UserAgent();
		// The part after the colon is Base64 text, possibly with = padding.
		assertTrue(ua, ua.matches(".+/AMBITION_UA/Android-DOCOMO/GIJIN_ver04:[A-Za-z0-9+/]+=*"));
		assertEquals(ua, webView(gijin).getSettings().getUserAgentString());
		// 保存した uuid で二回目も同じトークン
		assertEquals(ua, start().UserAgent());
	}
}
