/*
 * Builds a one-off authentication key when the object is constructed, then uses that key to probe
 * the server with a GET request to the check URL. Only an HTTP 200 answer counts as success. The
 * key stays fixed for the life of the instance, so the value sent as xau in the check is the same
 * one getAuthKey later hands to callers. The expected order is construct, then checkNetwork, then
 * getAuthKey.
 */
package jp.almemex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;

/**
 * 認証チェック処理を行う。
 * <p>
 * 次の判定を行う。<br>
 * <ol>
 *   <li>対象のサーバーへのネットワーク接続ができるか？
 * </ol>
 */
public final class AuthManager {

    /** 乱数生成器 */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 認証キー。プロモーションID・デバイスID・現在日時・乱数からMD5で生成する。 */
    private String authKey = null;

    /** ドメイン */
    private String domain;

    /** プロモーションID */
    private String promotionId;

    /** デバイスID */
    private String deviceId;


    /**
     * コンストラクタ
     *
     * @param domain ドメイン
     * @param promotionId プロモーションID
     * @param deviceId デバイスID
     */
    protected AuthManager(String domain, String promotionId, String deviceId) {
        this.domain = domain;
        this.promotionId = promotionId;
        this.deviceId = deviceId;

        // The key input is the promotion ID, the device ID, the current time as yyyyMMddHHmmss and
        // two random longs in hex, so two instances created in the same second still differ. A
        // null ID is appended as the text null. The capacity of 20 is only a starting size.
        StringBuilder sb = new StringBuilder(20);
        sb.append(this.promotionId).append(this.deviceId);
        sb.append(DateUtils.getDateFormatJST("yyyyMMddHHmmss").format(new Date()));
        sb.append(Long.toHexString(RANDOM.nextLong())).append(Long.toHexString(RANDOM.nextLong()));
        authKey = XaidUtils.md5(sb.toString());
    }


    /**
     * ネットワーク接続チェックを行う。
     *
     * @return 本チェックの結果
     *     (true)接続に成功した
     *     (false)接続に失敗した
     *
     * @throws MalformedURLException URLの生成に失敗した場合
     * @throws UnsupportedEncodingException URLエンコードに失敗した場合
     */
    protected boolean checkNetwork() throws MalformedURLException, UnsupportedEncodingException {
        URL url = getCheckURL();
        if (XaidLog.isDebugEnabled()) {
            XaidLog.debug(this.getClass(), "CheckURL = " + url.toString());
        }

        HttpURLConnection conn = null;
        try {
            // 接続設定
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(Constants.CONNECT_TIMEOUT);
            conn.setReadTimeout(Constants.READ_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);

            // 接続
            conn.connect();

            // Redirects are not followed, so a 3xx answer counts as a failure like any other
            // non-200 code. Protocol and I/O errors are only logged and also end in false.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                XaidLog.debug(this.getClass(), "succeeded connect CheckURL.");
                return true;
            } else {
                XaidLog.warn(this.getClass(), "failed connect CheckURL. ResponseCode = " + responseCode);
            }

        }catch (ProtocolException pe) {
            XaidLog.warn(this.getClass(), "failed connect CheckURL(Protocol Error).", pe);

        } catch(IOException ioe) {
            XaidLog.warn(this.getClass(), "failed connect CheckURL(IO Error).", ioe);

        } finally {
            // コネクション切断
            if (conn != null) {
                // Runs on every path, including the early return true.
                conn.disconnect();
            }
        }
        return false;
    }


    /**
     * 認証チェック処理を行うのに必要なURLを取得する。
     *
     * @return 認証チェック処理に必要なURL
     *
     * @throws MalformedURLException URLの生成に失敗した場合
     * @throws UnsupportedEncodingException URLエンコードに失敗した場合
     */
    protected URL getCheckURL() throws MalformedURLException, UnsupportedEncodingException {
        URL url = null;
        if (domain != null) {
            StringBuilder sb = new StringBuilder(100);
            sb.append("http://").append(domain).append(Constants.SUFFIX_CHECK_URL);

            sb.append("?xst=");
            if (promotionId != null) {
                sb.append(URLEncoder.encode(promotionId, Constants.URL_ENCODING));
            }
            sb.append("&uid=");
            if (deviceId != null) {
                sb.append(URLEncoder.encode(deviceId, Constants.URL_ENCODING));
            }
            sb.append("&xau=").append(URLEncoder.encode(authKey, Constants.URL_ENCODING));

            url = new URL(sb.toString());
        }
        return url;
    }


    /**
     * 認証キーを取得する。
     *
     * @return 認証キー
     */
    protected String getAuthKey() {
        // Returns the same key the check URL already sent, so later requests can carry that value.
        return this.authKey;
    }
}
