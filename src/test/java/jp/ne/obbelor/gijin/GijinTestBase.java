/*
 * Shared setup for Gijin tests. Each test gets a fresh local server with the HTTP proxy pointed at
 * it, and Gijin is built through Robolectric's full setup lifecycle. Static helpers find the frame
 * and the WebView, clear started intents, make the proxy unreachable, wait for charge-send threads
 * and locate the charge folder.
 */
package jp.ne.obbelor.gijin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import jp.almemex.ChargeSendThread;
import jp.ne.obbelor.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/*
 * テスト共通: 代役サーバーを proxy に立て、Gijin をライフサイクル通りに起動する
 */
abstract class GijinTestBase {
	StandInServer server;

	@Before
	public void startServer() throws IOException {
		server = new StandInServer();
		server.proxyHere();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	Gijin start() {
		return start(new Intent());
	}

	Gijin start(Intent intent) {
		return Robolectric.buildActivity(Gijin.class, intent).setup().get();
	}

	// Gijin のレイアウト(FrameLayout)
	static ViewGroup frame(Activity gijin) {
		return (ViewGroup) ((ViewGroup) gijin.findViewById(android.R.id.content)).getChildAt(0);
	}

	static WebView webView(Activity gijin) {
		ViewGroup frame = frame(gijin);
		// The frame may also hold the overlay or the button bar, so the WebView is found by type;
		// the result is null if none is there.
		for(int i = 0; i < frame.getChildCount(); i++){
			if(frame.getChildAt(i) instanceof WebView){
				return (WebView) frame.getChildAt(i);
			}
		}
		return null;
	}

	// 起動時に開いたインテント(ピングバック)を捨てる
	static void drain(Activity activity) {
		while(shadowOf(activity).getNextStartedActivity() != null){
		}
	}

	// proxy を誰も待っていないポートへ向ける
	static void unreachable() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
		socket.close();
	}

	// 課金データ送信スレッドの終了を待つ
	static void joinSends() throws InterruptedException {
		// Only live threads are listed, and each ChargeSendThread gets up to ten seconds before
		// charge files are counted.
		for(Thread t : Thread.getAllStackTraces().keySet()){
			if(t instanceof ChargeSendThread){
				t.join(10000);
			}
		}
	}

	static File chargeDir(Activity activity) {
		return new File(activity.getFilesDir(), ".xaid_sdk/charge_list");
	}
}
