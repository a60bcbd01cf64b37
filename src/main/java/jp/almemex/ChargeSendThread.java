/*
 * Runs one upload pass of pending charge-record files on a background thread. run takes a
 * class-wide lock and calls sendChargeFileList, which does the following in order: it lists the
 * .cg files, probes the server through AuthManager, builds a POST body from getBaseQuery followed
 * by getListQuery, posts it with sendChargeData, and finally deletes the listed files. The fields
 * chargeFileList and authKey are filled in during the pass, and the query builders read them, so
 * those builders only work after that point. The outcome code and the number of files sent are
 * kept for the caller to read once the thread has finished.
 */
package jp.almemex;

import android.app.Activity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 課金履歴のファイル一覧を送信する処理を担うスレッド。
 * ・resultにsetするときは必ずlockすること。
 */
public final class ChargeSendThread extends Thread {

    /** 送信結果：送信完了 */
    protected static final int RESULT_SENT = 0;

    /** 送信結果：送信不要 */
    protected static final int RESULT_EMPTY = 1;

    /** 送信結果：ネットワーク接続不可のため送信せず */
    protected static final int RESULT_NETWORK_UNAVAILABLE = 10;

    /** 送信結果：送信失敗 */
    protected static final int RESULT_FAIL = 100;

    /** 同期 */
    private static final Lock lock = new Lock();

    /** Activity */
    protected Activity activity;

    /** ドメイン */
    protected String domain;

    /** プロモーションID */
    protected String promotionId;

    /** デバイスID */
    protected String deviceId;

    /** 認証キー */
    protected String authKey;

    /** 送信対象のファイルの格納されたDir */
    protected File chargeFileDir;

    /** 送信対象のファイルのリスト */
    protected String[] chargeFileList;

    /** 送信結果 */
    private int result = -1;

    /** 送信件数 */
    private int sentCount = -1;


    /**
     * コンストラクタ
     *
     * @param activity Activity
     * @param domain ドメイン
     * @param promotionId プロモーションID
     * @param deviceId デバイスID
     */
    protected ChargeSendThread(Activity activity, String domain, String promotionId, String deviceId) {
        this.domain = domain;
        this.promotionId = promotionId;
        this.deviceId = deviceId;
        // The directory is resolved once here, but each pass lists it again. Files written after
        // construction are therefore still picked up.
        this.chargeFileDir = XaidUtils.getChargeListDir(activity);
    }


    /*
     * 自身の処理を実行する。同期をとるため、synchronizedで括る。
     */
    public void run() {
        // The lock is static, so all instances share it and only one pass at a time lists, sends
        // and deletes files. A second thread waits here rather than uploading and deleting the
        // same files in parallel.
        synchronized (lock) {
            result = sendChargeFileList();
        }
    }


    /**
     * 課金履歴のファイルを送信する。
     *
     * @return 送信結果
     *     (RESULT_SENT)送信完了
     *     (RESULT_EMPTY)送信不要
     *     (RESULT_NETWORK_UNAVAILABLE)ネットワーク接続不可のため送信せず
     *     (RESULT_FAIL)送信失敗
     */
    protected int sendChargeFileList() {
        // -1 marks a pass that ended without sending, and it stays -1 on every failure or
        // network-unavailable return. It becomes 0 for an empty directory, or the file count after
        // a send.
        sentCount = -1;

        // 送信対象のファイル一覧を取得
        chargeFileList = chargeFileDir.list(
            new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // matches must cover the whole name: any first character except a dot, then
                    // one or more letters or digits, then .cg. So at least two characters come
                    // before .cg. For example, a1.cg and _x.cg pass, while a.cg, .a1.cg, a-b.cg
                    // and a1.cg.tmp do not.
                    return name.matches("^[^\\.][a-zA-Z0-9]+\\.cg");
                }
            }
        );

        if (XaidLog.isDebugEnabled()) {
            if (chargeFileList == null) {
                XaidLog.debug(this.getClass(), "ChargeFile nothing.");
            } else {
                for (String s : chargeFileList) {
                    XaidLog.debug(this.getClass(), s);
                }
            }
        }

        // 送信対象の有無とネットワーク接続のチェック
        if ((chargeFileList == null) || (chargeFileList.length == 0)) {
            // File.list returns null when the directory is missing or cannot be read. Both null
            // and an empty array end as RESULT_EMPTY with sentCount 0.
            XaidLog.info(this.getClass(), "ChargeFile nothing.");

        } else {
            AuthManager am = null;
            try {
                // Each AuthManager makes a fresh key, so the key copied out below is the one this
                // check just sent. If checkNetwork returns false, the pass ends before any file is
                // read or deleted.
                am = new AuthManager(domain, promotionId, deviceId);
                if (!am.checkNetwork()) {
                    return RESULT_NETWORK_UNAVAILABLE;
                }
                // getBaseQuery encodes authKey, so this assignment must come before the query
                // builders run.
                authKey = am.getAuthKey();
            } catch (MalformedURLException mue) {
                XaidLog.error(this.getClass(), "failed check url.", mue);
                return RESULT_FAIL;
            } catch (UnsupportedEncodingException uee) {
                XaidLog.error(this.getClass(), "failed check url.", uee);
                return RESULT_FAIL;
            }

            // 課金データの送信
            try {
                // BaseQueryの取得
                String bq = getBaseQuery();
                if (XaidLog.isDebugEnabled()) {
                    XaidLog.debug(this.getClass(), "baseQuery => " + bq);
                }

                // ListQueryの取得
                String lq = getListQuery();
                if (XaidLog.isDebugEnabled()) {
                    XaidLog.debug(this.getClass(), "query => " + lq);
                }

                // データ送信
                sendChargeData(bq, lq);
            } catch (UnsupportedEncodingException uee) {
                // A read or HTTP error returns RESULT_FAIL and leaves the files in place, so the
                // next pass sends them again.
                XaidLog.error(this.getClass(), "failed send ChargeData.", uee);
                return RESULT_FAIL;
            } catch (IOException ioe) {
                XaidLog.error(this.getClass(), "failed send ChargeData.", ioe);
                return RESULT_FAIL;
            }

            // 送信したファイルを削除
            for (String filename : chargeFileList) {
                // Reached only when sendChargeData returned without throwing. A file that fails to
                // delete is only logged, and because it still matches the filter, the next pass
                // lists it again.
                File file = new File(chargeFileDir, filename);
                if (!file.delete()) {
                    XaidLog.error(this.getClass(), "failed delete ChargeFile. [" + file.getPath() + "]");
                }
            }
            sentCount = chargeFileList.length;
            return RESULT_SENT;
        }

        sentCount = 0;
        return RESULT_EMPTY;
    }


    /**
     * 課金履歴データをHTTPPOST送信する際に、共通リクエストヘッダとして必要な要素を取得する。
     *
     * @return 課金履歴データを送信するのに必要なBaseQuery
     *
     * @exception UnsupportedEncodingException URLエンコードに失敗した場合
     */
    protected String getBaseQuery() throws UnsupportedEncodingException {
        // Builds the front of the body without a leading ampersand. The output of getListQuery
        // starts with one, so the two strings are written back to back. For three files and no IDs
        // the result is xst=&xau=k&cnt=3&uid=&sdkver=2.0.1.
        StringBuilder query = new StringBuilder(100);

        query.append("xst=");
        if (promotionId != null) {
            query.append(URLEncoder.encode(promotionId, Constants.URL_ENCODING));
        }

        query.append("&xau=");
        query.append(URLEncoder.encode(authKey, Constants.URL_ENCODING));

        query.append("&cnt=");
        query.append(URLEncoder.encode(Integer.toString(chargeFileList.length), Constants.URL_ENCODING));

        query.append("&uid=");
        if (deviceId != null) {
            query.append(URLEncoder.encode(deviceId, Constants.URL_ENCODING));
        }

        query.append("&sdkver=");
        query.append(URLEncoder.encode(Constants.VERSION, Constants.URL_ENCODING));

        return query.toString();
    }


    /**
     * 課金履歴データをHTTPPOST送信する際のリクエストボディとして必要なListQueryを取得する。
     *
     * @return 課金履歴データを送信するのに必要なListQuery
     * @throws IOException 課金履歴のファイルの読み込みに失敗した場合
     */
    protected String getListQuery() throws IOException {
        // Each file adds six indexed keys (crs, xui, x1, amount1, amount2 and xtm) with
        // URL-encoded brackets, so the first file yields &crs%5B0%5D=...&xui%5B0%5D=... The
        // capacity is only a starting size.
        StringBuilder query = new StringBuilder(chargeFileList.length * 150);

        int index = 0;
        for (String filename : chargeFileList) {
            File file = new File(chargeFileDir, filename);

            // A missing file aborts the whole pass before anything is sent or deleted.
            if (!file.exists()) {
                throw new IOException("ChargeFile not found. [" + file.getPath() + "]");
            }

            String strLine = XaidUtils.readFile(file);
            String[] values = null;
            if ((strLine == null) || (strLine.length() == 0)) {
                XaidLog.warn(this.getClass(), "ChargeFile was empty. [" + file.getPath() + "]");
                // A null or empty read still takes an index. Its six null values make each of the
                // six keys appear with an empty value.
                values = new String[6];
            } else {
                // The limit of 6 keeps any commas beyond the fifth inside the last value, and
                // fewer fields leave the later keys empty: a,b,c,1,2 fills crs through amount2 and
                // leaves xtm empty. Values are appended as they are because ChargeSender.makeCsv
                // already URL-encoded each field when it wrote the file.
                values = strLine.split(",", 6);
            }

            query.append("&crs").append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
            if ((values.length >= 1) && (values[0] != null)) {
                query.append(values[0]);
            }

            query.append("&xui").append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
            if ((values.length >= 2) && (values[1] != null)) {
                query.append(values[1]);
            }

            query.append("&x1").append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
            if ((values.length >= 3) && (values[2] != null)) {
                query.append(values[2]);
            }

            query.append("&amount1").append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
            if ((values.length >= 4) && (values[3] != null)) {
                query.append(values[3]);
            }

            query.append("&amount2").append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
            if ((values.length >= 5) && (values[4] != null)) {
                query.append(values[4]);
            }

            query.append("&xtm").append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
            if ((values.length >= 6) && (values[5] != null)) {
                query.append(values[5]);
            }

            index++;
        }

        return query.toString();
    }


    /**
     * 課金履歴ファイル一覧を送信するのに必要なURLを取得する。
     *
     * @return 課金履歴ファイル一覧を送信するのに必要なURL
     *
     * @throws MalformedURLException URLの生成に失敗した場合
     */
    protected URL getChargeURL() throws MalformedURLException {
        URL url = null;
        // Returns null without a domain. The domain is joined to add.php with no separator.
        if (domain != null) {
            StringBuilder sb = new StringBuilder(40);
            sb.append("http://").append(domain).append(Constants.SUFFIX_CHARGE_URL);
            url = new URL(sb.toString());
        }
        return url;
    }


    /**
     * 課金履歴ファイル一覧を送信する。
     *
     * @param baseQuery BaseQuery
     * @param listQuery ListQuery
     * @return レスポンスコード
     * @throws IOException HTTP通信に失敗した場合
     */
    protected int sendChargeData(String baseQuery, String listQuery) throws IOException {
        URL url = getChargeURL();
        if (XaidLog.isDebugEnabled()) {
            XaidLog.debug(this.getClass(), "ChargeURL = " + url.toString());
        }

        HttpURLConnection conn = null;
        try {
            // 接続設定
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Uses the 10-second timeouts for asynchronous sending, not the 3-second ones used by
            // AuthManager's check.
            conn.setConnectTimeout(Constants.ASYNC_CONNECT_TIMEOUT);
            conn.setReadTimeout(Constants.ASYNC_READ_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);

            // リクエストパラメータ設定
            byte[] baseQueryByte = baseQuery.getBytes(Constants.FILE_ENCODING);
            byte[] listQueryByte = listQuery.getBytes(Constants.FILE_ENCODING);
            // The length is a byte count in FILE_ENCODING, not a character count. It must be set
            // before connect, because request headers cannot change once the connection is open.
            conn.setRequestProperty("Content-Length", Integer.toString(baseQueryByte.length + listQueryByte.length));
            if (XaidLog.isDebugEnabled()) {
                XaidLog.debug(this.getClass(), "Content-Length: " + Integer.toString(baseQueryByte.length + listQueryByte.length));
            }

            // 接続
            conn.connect();

            // POSTの書き込み
            BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
            // The stream is closed even if a write fails, and the exception still propagates to
            // sendChargeFileList.
            try {
                bos.write(baseQueryByte);
                bos.write(listQueryByte);
                bos.flush();
            } finally {
                // 出力ストリーム切断
                if (bos != null) {
                    bos.close();
                }
            }

            // Both branches return the code; a non-200 answer is only logged.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                XaidLog.debug(this.getClass(), "succeeded connect ChargeURL.");
                return responseCode;
            } else {
                XaidLog.warn(this.getClass(), "failed connect ChargeURL. ResponseCode = " + responseCode);
                return responseCode;
            }

        } finally {
            // コネクション切断
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * 同時に1つのスレッドしか送信処理を行わないようにするためのLockクラス。
     */
    private static final class Lock {
    }


    /**
     * 送信結果を取得する
     *
     * @return 送信結果
     */
    protected int getResult() {
        return result;
    }


    /**
     * 送信件数を取得する
     *
     * @return 送信件数
     */
    protected int getSentCount() {
        return sentCount;
    }
}
