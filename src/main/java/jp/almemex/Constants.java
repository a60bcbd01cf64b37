package jp.almemex;

/**
 * 定数クラス。
 */
public final class Constants {

    /** バージョン */
    protected static final String VERSION = "2.0.1";

    /** ファイルエンコーディング */
    protected static final String FILE_ENCODING = "UTF-8";

    /** URLエンコーディング */
    protected static final String URL_ENCODING = "UTF-8";

    /** 認証チェックURLの接尾辞 */
    protected static final String SUFFIX_CHECK_URL = "p.php";

    /** 課金データ送信URLの接尾辞 */
    protected static final String SUFFIX_CHARGE_URL = "add.php";

    /** ピングバックURLの接尾辞 */
    protected static final String SUFFIX_PINGBACK_URL = "k.php";

    /** 読み込みバッファサイズ */
    protected static final int READ_BUFFER_SIZE = 512;

    /** ネットワーク接続時のタイムアウト時間 */
    protected static final int CONNECT_TIMEOUT = 3000;

    /** ネットワーク接続時のレスポンス待機時間 */
    protected static final int READ_TIMEOUT = 3000;

    /** 非同期送信時のネットワーク接続タイムアウト時間 */
    protected static final int ASYNC_CONNECT_TIMEOUT = 10000;

    /** 非同期送信時のレスポンス待機時間 */
    protected static final int ASYNC_READ_TIMEOUT = 10000;

    /** 各種ファイルの入っているフォルダの名前 */
    protected static final String XAID_SDK_DIR = ".xaid_sdk";

    /** デバッグログを出力するか否か */
    protected static final boolean DEBUG_LOGGING = false;

}
