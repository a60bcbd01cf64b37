/*
 * Runs as a test. It starts the local server, points the HTTP proxy at it, launches Gijin through
 * create, start and resume, and prints the home page, the user agent and every activity Gijin
 * started. It then waits up to ten seconds for the push registration POST, so that request is
 * logged before the server stops.
 */
package jp.ne.obbelor.gijin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import jp.ne.obbelor.stub.StandInServer;

/*
 * 起動用 (mvn -q test -Dtest=GijinLauncher)
 * 代役サーバーを立ててから Gijin を Robolectric 上で起動し、表示内容と通信を出力する
 */
@RunWith(RobolectricTestRunner.class)
public class GijinLauncher {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer();
		server.proxyHere();

		Gijin gijin = Robolectric.buildActivity(Gijin.class).create().start().resume().get();

		ShadowWebView.LoadDataWithBaseURL page = shadowOf(GijinTestBase.webView(gijin)).getLastLoadDataWithBaseURL();
		System.out.println("== WebView: " + page.baseUrl);
		System.out.println(page.data);
		System.out.println("== User-Agent: " + gijin.UserAgent());
		for(Intent i; (i = shadowOf(gijin).getNextStartedActivity()) != null; ){
			System.out.println("== started: " + i.getAction() + " " + i.getData());
		}
		// GCM 登録の POST を待つ
		server.await("/gcm/register.php");
		server.stop();
	}
}
