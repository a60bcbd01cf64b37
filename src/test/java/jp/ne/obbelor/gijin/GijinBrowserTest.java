/*
 * Robolectric tests of how Gijin's WebView behaves. They cover which links leave for other apps,
 * the overlay while a page loads, a five-page back history, the exit and top-page dialogs, the
 * menu button bar with its zoom limits, and returning from a shop app. A custom shadow gives the
 * WebView a settable scale and counts zoom calls. Helpers press keys and dialog buttons and then
 * idle the main looper, so posted work has run before each assertion.
 */
package jp.ne.obbelor.gijin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GijinBrowserTest.ZoomWebView.class)
public class GijinBrowserTest extends GijinTestBase {

	// Robolectric の WebView は倍率が 0 のままなので、倍率とズーム回数だけ持たせる
	@Implements(WebView.class)
	public static class ZoomWebView extends ShadowWebView {
		float scale;
		int zoomIns;
		int zoomOuts;

		@Implementation
		protected float getScale() {
			return scale;
		}

		@Implementation
		protected boolean zoomIn() {
			zoomIns++;
			return true;
		}

		@Implementation
		protected boolean zoomOut() {
			zoomOuts++;
			return true;
		}
	}

	// ページを読み込み、読み込み完了まで進める
	private static void load(WebView webView, String url) {
		// Idling lets the client callbacks for this load run before the caller goes on.
		webView.loadUrl(url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Gijin startLoading(GijinBrowserTest test) {
		Gijin gijin = test.start();
		// Fires the client's successful page-load callbacks for the start page before any test
		// loads its own pages.
		shadowOf(webView(gijin)).performSuccessfulPageLoadClientCallbacks();
		return gijin;
	}

	private static void back(Gijin gijin) {
		gijin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void menu(Gijin gijin) {
		gijin.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
	}

	private static AlertDialog dialog(String message) {
		// Takes the newest dialog shown and checks that it is still open and that its message is
		// exactly the given text.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertRouted(Gijin gijin, String url, String action, String data) {
		WebView webView = webView(gijin);
		// Passes only when the client claims the URL and starts an activity with that action and
		// data.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		Intent intent = shadowOf(gijin).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(Uri.parse(data), intent.getData());
	}

	@Test
	public void linksLeaveTheWebViewByScheme() {
		Gijin gijin = start();
		// The launch pingback is drained first; otherwise getNextStartedActivity would return it
		// instead of the routed intent.
		drain(gijin);
		assertRouted(gijin, "mailto:a@b.example", Intent.ACTION_SENDTO, "mailto:a@b.example");
		assertRouted(gijin, "tel:0312345678", Intent.ACTION_DIAL, "tel:0312345678");
		assertRouted(gijin, "http://line.me/R/msg/text/?hi", Intent.ACTION_VIEW, "http://line.me/R/msg/text/?hi");
		// The browser: prefix is stripped, and the rest opens outside the app.
		assertRouted(gijin, "browser:http://x.example/", Intent.ACTION_VIEW, "http://x.example/");

		WebView webView = webView(gijin);
		// An ordinary http page stays in the WebView: it is not overridden and nothing is started.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://app.example/game.php"));
		assertNull(shadowOf(gijin).getNextStartedActivity());
	}

	@Test
	public void pageIsDimmedWhileLoading() {
		Gijin gijin = start();
		WebView webView = webView(gijin);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		ViewGroup frame = frame(gijin);

		// While loading, a second view sits above the WebView, which stays at index 0. Finishing
		// the load removes that view again.
		client.onPageStarted(webView, "http://app.example/a.php", null);
		assertEquals(2, frame.getChildCount());
		assertSame(webView, frame.getChildAt(0));
		client.onPageFinished(webView, "http://app.example/a.php");
		assertEquals(1, frame.getChildCount());
	}

	@Test
	public void historyKeepsTheLatestFivePages() {
		Gijin gijin = startLoading(this);
		WebView webView = webView(gijin);
		for(int i = 1; i <= 6; i++){
			load(webView, "http://app.example/p" + i);
		}
		// 新しい順に戻り、最初のページは捨てられている
		for(int i = 5; i >= 2; i--){
			back(gijin);
			assertEquals("http://app.example/p" + i, shadowOf(webView).getLastLoadedUrl());
		}
		// After four backs only p2 is left, so the fifth back asks to exit and loads nothing.
		back(gijin);
		dialog("アプリを終了しますか？");
		assertEquals("http://app.example/p2", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backOnTheOnlyPageAsksToExit() {
		Gijin gijin = start();
		back(gijin);
		// The negative button keeps the activity running. The same question comes back on the next
		// back, and the positive button finishes the activity.
		press(dialog("アプリを終了しますか？"), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(gijin.isFinishing());

		back(gijin);
		press(dialog("アプリを終了しますか？"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(gijin.isFinishing());
	}

	@Test
	public void menuKeyShowsAndHidesTheButtonBar() {
		Gijin gijin = start();
		menu(gijin);
		ViewGroup frame = frame(gijin);
		assertEquals(2, frame.getChildCount());
		// The bar is the frame's second child and has four buttons. The tests below use 0 for zoom
		// in, 1 for zoom out, 2 for back and 3 for top.
		LinearLayout bar = (LinearLayout) frame.getChildAt(1);
		assertEquals(4, bar.getChildCount());
		assertEquals(LinearLayout.HORIZONTAL, bar.getOrientation());

		menu(gijin);
		assertEquals(1, frame.getChildCount());
		assertSame(webView(gijin), frame.getChildAt(0));

		// 音量キーなどは標準の処理に任せる
		assertFalse(gijin.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(1, frame.getChildCount());
	}

	@Test
	@Config(qualifiers = "land")
	public void buttonBarStandsUprightInLandscape() {
		Gijin gijin = start();
		menu(gijin);
		// The landscape qualifier alone turns the bar vertical.
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) frame(gijin).getChildAt(1)).getOrientation());
	}

	@Test
	public void zoomButtonsStopAtTheFitToScreenScale() {
		Gijin gijin = start();
		menu(gijin);
		ViewGroup bar = (ViewGroup) frame(gijin).getChildAt(1);
		ZoomWebView zoom = Shadow.extract(webView(gijin));

		// Zooming in is not limited by the scale.
		bar.getChildAt(0).performClick();
		assertEquals(1, zoom.zoomIns);
		// 320px 幅の画面では等倍がぴったり: 1.25 倍未満からは縮小しない
		zoom.scale = 1.2f;
		bar.getChildAt(1).performClick();
		assertEquals(0, zoom.zoomOuts);
		// Exactly 1.25 is enough, so the limit is inclusive.
		zoom.scale = 1.25f;
		bar.getChildAt(1).performClick();
		assertEquals(1, zoom.zoomOuts);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void fitToScreenScaleIsCutNotRounded() {
		// 720 x 1280: 1.25 の累乗 1.953125 を小数四桁で切り捨て
		assertEquals(1.9531f, start().Display_Common2(), 0f);
	}

	@Test
	public void returnAndHomeButtons() {
		Gijin gijin = startLoading(this);
		WebView webView = webView(gijin);
		load(webView, "http://app.example/a.php");
		load(webView, "http://app.example/b.php");
		menu(gijin);
		ViewGroup bar = (ViewGroup) frame(gijin).getChildAt(1);

		// Button 2 goes back one page, from b.php to a.php.
		bar.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://app.example/a.php", shadowOf(webView).getLastLoadedUrl());

		load(webView, "http://app.example/b.php");
		// Kept to show below that the top button loads the home page afresh.
		ShadowWebView.LoadDataWithBaseURL home = shadowOf(webView).getLastLoadDataWithBaseURL();
		bar.getChildAt(3).performClick();
		press(dialog("トップへ戻りますか？"), AlertDialog.BUTTON_POSITIVE);
		assertNotSame(home, shadowOf(webView).getLastLoadDataWithBaseURL());
		assertEquals("file:///android_asset/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		// 履歴は消えている: 戻るで終了確認
		back(gijin);
		dialog("アプリを終了しますか？");
	}

	private Gijin returnFromAffiliateApp(long savedAgo) {
		SharedPreferences affili = RuntimeEnvironment.getApplication().getSharedPreferences("affili", Context.MODE_PRIVATE);
		affili.edit().putString("reaccess_url", "http://app.example/shop.php?item=1&")
				.putLong("reaccess_save_utime", System.currentTimeMillis() - savedAgo).commit();
		Gijin gijin = start(new Intent(Intent.ACTION_VIEW, Uri.parse("gijin://return")));
		assertFalse(affili.contains("reaccess_url"));
		return gijin;
	}

	@Test
	public void returnFromAffiliateAppLoadsTheSavedPage() {
		ShadowWebView web = shadowOf(webView(returnFromAffiliateApp(60 * 1000L)));
		assertEquals("http://app.example/shop.php?item=1&", web.getLastLoadedUrl());
		// Null means the home page was never loaded; the saved page took its place.
		assertNull(web.getLastLoadDataWithBaseURL());
	}

	@Test
	public void savedPageOlderThanFiveMinutesIsIgnored() {
		// 301 seconds is just past five minutes, so the home page loads instead. The saved URL is
		// deleted either way.
		ShadowWebView web = shadowOf(webView(returnFromAffiliateApp(301 * 1000L)));
		assertNull(web.getLastLoadedUrl());
		assertEquals("file:///android_asset/", web.getLastLoadDataWithBaseURL().baseUrl);
	}
}
