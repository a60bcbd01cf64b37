/*
 * Fetches a push registration id for one sender and reports it to a server as a form POST, all on
 * a new thread, so register returns at once. The activity is used only as the context for the
 * messaging client. Each call to register starts its own thread, and any failure is only logged.
 */
package jp.ne.obbelor.gcm;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/*
 * GCM 登録処理
 */
public class GcmHelper {
	private static final String TAG = "GcmHelper";

	private Activity activity;

	public GcmHelper(Activity activity){
		this.activity = activity;
	}

	// 登録IDを取得してサーバーへ送信(通信はメインスレッド以外で)
	public void register(final String senderId, final String serverUrl, final String userAgent){
		Thread thread = new Thread(){
			@Override
			public void run(){
				try {
					String regid = GoogleCloudMessaging.getInstance(activity).register(senderId);
					// The id is form-encoded and forms the whole body, e.g. regid=abc123.
					byte[] body = ("regid=" + URLEncoder.encode(regid, "UTF-8")).getBytes("UTF-8");

					HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
					try {
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("User-Agent", userAgent);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream os = conn.getOutputStream();
						os.write(body);
						os.close();
						Log.i(TAG, "register: " + conn.getResponseCode());
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					// 失敗してもアプリは止めない
					Log.w(TAG, "register failed", e);
				}
			}
		};
		// As a daemon, this thread does not keep the process alive if the request hangs.
		thread.setDaemon(true);
		thread.start();
	}
}
