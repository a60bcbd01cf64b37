/*
 * Records one charge per file and starts background uploads of those files. The constructor loads
 * the domain, promotion ID and device ID once. regist turns six fields into a line of URL-encoded
 * values joined by commas, then writes that line to a .cg file named from a hash of the time and
 * the line. send passes the same settings to a daemon ChargeSendThread, which reads the lines
 * back, splits them and posts them.
 */
package jp.almemex;

import android.app.Activity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

/**
 * 課金履歴の登録と送信処理を行う。
 */
public final class ChargeSender {

    /** 送信結果：ネットワーク接続できず */
    protected static final int RESPONSE_NETWORK_UNAVAILABLE = 10;

    /** 送信結果：送信完了 */
    protected static final int RESPONSE_SENT = 100;

    /** 送信結果：送信失敗 */
    protected static final int RESPONSE_FAIL = 10000;

    /** Activity */
    protected Activity activity;

    /** ドメイン */
    protected String domain;

    /** プロモーションID */
    protected String promotionId;

    /** デバイスID */
    protected String deviceId;


    /**
     * コンストラクタ
     *
     * @param activity Activity
     */
    protected ChargeSender(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        this.activity = activity;
        domain = XaidUtils.readFile(XaidUtils.getDomainFile(activity));
        promotionId = XaidUtils.readFile(XaidUtils.getPromotionIdFile(activity));
 
        // The device ID file keeps one random UUID per install, shared with ConversionSender.
        String uuid = XaidUtils.getDeviceId(activity);
        // A missing device ID falls back to a fixed placeholder, so deviceId is never null in
        // later requests.
        if (uuid != null && uuid != "") {
            deviceId = uuid;
        } else {
            XaidLog.warn(this.getClass(), "failed get DeviceId. (DeviceId is NULL)");
            deviceId = "virtualDeviceID";
        }
    }

    /**
     * 課金履歴のログをファイルに書き込む。
     *
     * @return これから送信するファイル
     */
    protected File regist(String courseId, String userId, String freeText, String amount1, String amount2,
            String timestampJST) {
        // userId and timestampJST are required. The other four may be null, and a null one becomes
        // an empty field.
        if (userId == null) {
            XaidLog.error(this.getClass(), "userId is null.");
            throw new IllegalArgumentException("userId is null.");
        }
        if (timestampJST == null) {
            XaidLog.error(this.getClass(), "timestampJST is null.");
            throw new IllegalArgumentException("timestampJST is null.");
        }

        // CSV文字列を作成
        String csv = makeCsv(courseId, userId, freeText, amount1, amount2, timestampJST);

        // ファイル名を作成してファイルを書き込み
        File file = new File(XaidUtils.getChargeListDir(activity),
                             makeChargeFileName(new Date(), csv));
        if (XaidLog.isDebugEnabled()) {
            XaidLog.debug(this.getClass(), "chargeFile: " + file.toString());
        }
        XaidUtils.writeFile(file, csv);

        // The next send pass picks up this file, provided its name passes ChargeSendThread's .cg
        // filter.
        return file;
    }


    /**
     * データ一覧からCSV文字列を作成する。
     *
     * @param userId アプリ内でのユーザーID
     * @param timestampJST 課金処理タイムスタンプ
     * @return ログ行
     */
    protected String makeCsv(String courseId, String userId, String freeText, String amount1, String amount2,
            String timestampJST) {
        // Each field is URL-encoded, so a comma inside a value becomes %2C and the line splits
        // back into six fields. For example, courseId c1 and userId u 1 with the rest null give
        // c1,u+1,,,,. If encoding fails, the text built so far is returned.
        StringBuilder log = new StringBuilder(100);
        try {
            if (courseId != null) {
                log.append(URLEncoder.encode(courseId, Constants.URL_ENCODING));
            }
            log.append(",");
            if (userId != null) {
                log.append(URLEncoder.encode(userId, Constants.URL_ENCODING));
            }
            log.append(",");
            if (freeText != null) {
                log.append(URLEncoder.encode(freeText, Constants.URL_ENCODING));
            }
            log.append(",");
            if (amount1 != null) {
                log.append(URLEncoder.encode(amount1, Constants.URL_ENCODING));
            }
            log.append(",");
            if (amount2 != null) {
                log.append(URLEncoder.encode(amount2, Constants.URL_ENCODING));
            }
            log.append(",");
            if (timestampJST != null) {
                log.append(URLEncoder.encode(timestampJST, Constants.URL_ENCODING));
            }
        } catch (UnsupportedEncodingException uee) {
            XaidLog.error(this.getClass(), "failed url encode.", uee);
        }
        return log.toString();
    }


    /**
     * 日時とデータ一覧からファイル名を作成する。
     * <p>
     * ファイル名規則は次の通り。<br>
     * ([yyyyMMddHHmmssSSS] + ログ行)のMD5値 + ".cg"
     *
     * @param currentDate 課金処理のあった日時
     * @param log 課金履歴のログ行
     * @return ファイル名
     */
    protected String makeChargeFileName(Date currentDate, String log) {
        DateFormat df = DateUtils.getDateFormatJST("yyyyMMddHHmmssSSS");
        // Including the time to the millisecond gives identical lines recorded in different
        // milliseconds different names.
        return XaidUtils.md5(df.format(currentDate) + log) + ".cg";
    }

    /**
     * 送信処理を行う。
     */
    protected void send() {
        // Until XaidUtils.hasSentFirst reports true, nothing is sent, and files written by regist
        // stay in the directory for a later call.
        if (!XaidUtils.hasSentFirst(activity)) {
            XaidLog.debug(this.getClass(), "SentTimeFile has not yet been sent.");
            return;
        }

        ChargeSendThread thread = new ChargeSendThread(activity, domain, promotionId, deviceId);
        // The daemon thread does not keep the process alive, and send neither waits for it nor
        // reads its result.
        thread.setDaemon(true);
        thread.start();
    }

}
