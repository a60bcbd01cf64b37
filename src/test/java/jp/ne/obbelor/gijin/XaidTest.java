/*
 * Tests the X-aid conversion and charge flow, both through Gijin and by calling XaidConversion
 * from a bare activity. They cover push registration, the one-time check and pingback on first
 * launch, retries after an unreachable server, charges raised by shop links, and the files kept
 * for unsent charges. The bodies and queries checked come from the local server's recorded
 * requests. joinSends waits for send threads before the charge folder is counted.
 */
package jp.ne.obbelor.gijin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.almemex.XaidConversion;
import jp.ne.obbelor.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XaidTest extends GijinTestBase {

	private static final String DOMAIN = "www.almemex.jp/x/";

	// UA の末尾のトークン
	private static String token(Gijin gijin) {
		String ua = gijin.UserAgent();
		// The user agent ends in a colon and the token, so the last colon marks where the token
		// starts.
		return ua.substring(ua.lastIndexOf(':') + 1);
	}

	// Gijin が X-aid に送るユーザーID (トークンを URL エンコードしたもの)
	private static String id(Gijin gijin) {
		// The token is Base64, so +, / and = come out encoded.
		return URLEncoder.encode(token(gijin));
	}

	private static String jst(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// Fixed at GMT+09:00, the zone of the xtm stamps checked below.
		format.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
		return format.format(date);
	}

	private static void assertBetween(String from, String value, String to) {
		// Plain string order works because all three share the fixed-width digit format, e.g.
		// 20260101000000.
		assertTrue(from + " <= " + value + " <= " + to, from.compareTo(value) <= 0 && value.compareTo(to) <= 0);
	}

	private static Activity library() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void sendConversion(Activity activity) {
		XaidConversion.sendConversionData(activity, "app://x", DOMAIN, "P1", "0", "u", "", null, null);
	}

	@Test
	public void resumeRegistersForPush() throws Exception {
		Gijin gijin = start();
		// 先のテストの登録が混じっても、この Gijin の UA のものを待つ
		StandInServer.Request post;
		do {
			post = server.await("/gcm/register.php");
		} while(!gijin.UserAgent().equals(post.userAgent));
		assertEquals("POST", post.method);
		assertEquals(gijin.UserAgent(), post.userAgent);
		// The expected id is derived the same way, from the package name and the sender id. As hex
		// text it passes through URL encoding unchanged, so the raw body can be compared.
		assertEquals("regid=" + GoogleCloudMessaging.getInstance(gijin).register("YOUR_GCM_SENDER_ID"), post.body);
	}

	@Test
	public void firstLaunchSendsOneConversion() throws Exception {
		// Two JST stamps bracket the launch so the pingback's xtm can be range-checked.
		String before = jst(new Date());
		Gijin gijin = start();
		String after = jst(new Date());

		StandInServer.Request check = server.await("/r/p.php");
		assertEquals("GET", check.method);
		assertTrue(check.query, check.query.startsWith("xst=YOUR_XAID_APP_ID&uid="));

		Intent pingback = shadowOf(gijin).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pingback.getAction());
		String url = pingback.getData().toString();
		assertTrue(url, url.startsWith("http://www.almemex.jp/r/k.php?app_link=https%3A%2F%2Fauth.app.example%2Faffili%2Fxaid_affili.php%3Fid%3D"));
		// xui holds the id encoded once more, since it sits inside the pingback URL.
		assertTrue(url, url.contains("&xst=YOUR_XAID_APP_ID&crs=0&xui=" + URLEncoder.encode(id(gijin)) + "&x1=&xtm="));
		assertTrue(url, url.endsWith("&sdkver=2.0.1"));
		assertBetween(before, pingback.getData().getQueryParameter("xtm"), after);

		// A second launch starts no pingback: the conversion is sent only once.
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void unreachableConversionIsTriedAgainOnNextStart() throws Exception {
		unreachable();
		Gijin gijin = start();
		assertNull(shadowOf(gijin).getNextStartedActivity());
		// No sent-time file is written on failure, so the next start tries again.
		assertFalse(gijin.getFileStreamPath(".xaid_sdk_SentTime").exists());

		server.proxyHere();
		Intent pingback = shadowOf(start()).getNextStartedActivity();
		assertTrue(pingback.getDataString().startsWith("http://www.almemex.jp/r/k.php?"));
	}

	@Test
	public void affiliateLinkRegistersChargeAndOpensTheApp() throws Exception {
		// 12時間表記との違いが出るよう、いまが15時台になるタイムゾーンで
		TimeZone zone = TimeZone.getDefault();
		// Example: at 20:00 UTC, (15 - 20 + 24) % 24 is 19, which maps to -5, and GMT-5 makes the
		// local time 15:00. Offsets above 12 wrap into -11..-1.
		int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
		try {
			Gijin gijin = start();
			drain(gijin);
			WebView webView = webView(gijin);
			SimpleDateFormat local = new SimpleDateFormat("yyyyMMddHHmmss");
			String before = local.format(new Date());
			// The sp_aurl parameter is cut out of the page URL, which is saved for the return
			// trip.
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://app.example/shop.php?item=1&sp_aurl=shopapp://buy");
			String after = local.format(new Date());

			SharedPreferences affili = gijin.getSharedPreferences("affili", Context.MODE_PRIVATE);
			assertEquals("http://app.example/shop.php?item=1&", affili.getString("reaccess_url", null));
			assertTrue(affili.getLong("reaccess_save_utime", 0) > 0);
			// An app link with no query gets "?&id=" appended. One that has a query, as below,
			// gets only "&id=".
			assertEquals(Uri.parse("shopapp://buy?&id=" + id(gijin)), shadowOf(gijin).getNextStartedActivity().getData());

			// 送信済みなのですぐに add.php へ
			StandInServer.Request post = server.await("/r/add.php");
			assertTrue(post.body, post.body.startsWith("xst=YOUR_XAID_APP_ID&xau="));
			assertTrue(post.body, post.body.contains("&cnt=1&uid="));
			String charge = "&crs%5B0%5D=&xui%5B0%5D=" + URLEncoder.encode(id(gijin)) + "&x1%5B0%5D=&amount1%5B0%5D=1&amount2%5B0%5D=&xtm%5B0%5D=";
			assertTrue(post.body, post.body.contains(charge));
			// xtm comes last and is in the local zone set above, so it is checked against the
			// local-format stamps.
			assertBetween(before, post.body.substring(post.body.indexOf(charge) + charge.length()), after);
			joinSends();
			// The charge file is gone once add.php has answered.
			assertEquals(0, chargeDir(gijin).list().length);

			// ? を含むアプリのURLも戻り用URLから外す
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://app.example/buy2.php?sp_aurl=otherapp://pay?plan=3&coin=9");
			// sp_aurl runs up to the next '&', so plan=3 stays with the app link and coin=9 stays
			// in the saved page.
			assertEquals("http://app.example/buy2.php?&coin=9", affili.getString("reaccess_url", null));
			assertEquals(Uri.parse("otherapp://pay?plan=3&id=" + id(gijin)), shadowOf(gijin).getNextStartedActivity().getData());
			joinSends();

			// スキームを受けるアプリが無ければ起動しない
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://app.example/buy3.php?sp_aurl=noapp://pay");
			// The return URL is saved even though nothing is launched.
			assertEquals("http://app.example/buy3.php?", affili.getString("reaccess_url", null));
			assertNull(shadowOf(gijin).getNextStartedActivity());
			joinSends();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void chargeIsKeptWithJstTimeAndNeedsUserAndTime() throws Exception {
		Activity activity = library();
		// Nulls become empty fields. Date(0) is written as 1970-01-01 09:00:00, the epoch in Japan
		// time.
		XaidConversion.registChargeData(activity, null, "u", null, "1", null, new Date(0));
		File[] files = chargeDir(activity).listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("[0-9a-f]{32}\\.cg"));
		assertEquals(",u,,1,,19700101090000", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));

		assertThrows(IllegalArgumentException.class,
				() -> XaidConversion.registChargeData(activity, null, null, null, "1", null, "20260101000000"));
		assertThrows(IllegalArgumentException.class,
				() -> XaidConversion.registChargeData(activity, null, "u", null, "1", null, (String) null));
		// Neither rejected call left a file behind.
		assertEquals(1, chargeDir(activity).list().length);
	}

	@Test
	public void pendingChargesGoOutOnceTheConversionWasSent() throws Exception {
		Activity activity = library();
		// While the conversion fails, the charge below can only be stored.
		unreachable();
		sendConversion(activity);
		XaidConversion.registChargeData(activity, "0", "u", null, "1", null, "20260101000000");

		server.proxyHere();
		sendConversion(activity);
		StandInServer.Request check = server.await("/x/p.php");
		assertTrue(check.query.startsWith("xst=P1&uid="));
		// This uid must come back in the later add.php request.
		String uid = check.query.substring("xst=P1&uid=".length(), check.query.indexOf("&xau="));
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://www.almemex.jp/x/k.php?app_link=app%3A%2F%2Fx&xst=P1&crs=0&xui=u&"));
		joinSends();
		// The charge is still on disk after this successful conversion; it goes out on the next
		// call.
		assertEquals(1, chargeDir(activity).list().length);

		// 送信済みの後は未送信の課金データを送る
		sendConversion(activity);
		StandInServer.Request post = server.await("/x/add.php");
		assertTrue(post.body, post.body.contains("&cnt=1&uid=" + uid + "&"));
		assertTrue(post.body, post.body.endsWith("&crs%5B0%5D=0&xui%5B0%5D=u&x1%5B0%5D=&amount1%5B0%5D=1&amount2%5B0%5D=&xtm%5B0%5D=20260101000000"));
		joinSends();
		assertEquals(0, chargeDir(activity).list().length);
	}

	@Test
	public void onlyChargeFilesAreSentWithCommasKeptInTheirFields() throws Exception {
		Activity activity = library();
		sendConversion(activity);
		assertNotNull(server.await("/x/p.php"));
		File dir = chargeDir(activity);
		dir.mkdirs();
		// None of these names is 32 hex characters plus .cg, and none is sent or removed.
		for(String name : new String[]{".abc.cg", "a.cg", "abc.txt"}){
			Files.write(new File(dir, name).toPath(), "9,9,9,9,9,9".getBytes());
		}

		XaidConversion.registChargeData(activity, "c,1", "u", "f,t", "1", "2", "20260101000000");
		StandInServer.Request post = server.await("/x/add.php");
		assertTrue(post.body, post.body.contains("&cnt=1&"));
		// Commas inside fields are sent as %2C, and the [0] indices as %5B0%5D.
		assertTrue(post.body, post.body.endsWith("&crs%5B0%5D=c%2C1&xui%5B0%5D=u&x1%5B0%5D=f%2Ct&amount1%5B0%5D=1&amount2%5B0%5D=2&xtm%5B0%5D=20260101000000"));
		joinSends();
		assertEquals(3, dir.list().length);
	}

	@Test
	public void unreachableServerLeavesChargesOnDisk() throws Exception {
		Activity activity = library();
		sendConversion(activity);
		assertNotNull(server.await("/x/p.php"));
		// The conversion is already sent, so the charge is tried at once and fails against the
		// closed port.
		unreachable();
		XaidConversion.registChargeData(activity, "0", "u", null, "1", null, "20260101000000");
		joinSends();
		assertEquals(1, chargeDir(activity).list().length);
	}
}
