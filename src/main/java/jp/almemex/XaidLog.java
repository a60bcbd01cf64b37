/*
 * Wraps android.util.Log under the tag "XaidSDK" and prefixes each message with the caller's class
 * name. Debug output appears only when Constants.DEBUG_LOGGING is set. Info, warn and error
 * messages are written regardless of that flag.
 */
package jp.almemex;

import android.util.Log;

/**
 *
 * ログ出力クラス<br>
 *
 * 内部処理時のログ出力を行うクラスです。<br>
 *
 */
public final class XaidLog {

	private static String LOG_TAG = "XaidSDK";

	/**
	 * Callers such as ConversionSender test this before building debug strings, so message
	 * concatenation is skipped when debug logging is off.
	 */
	protected final static boolean isDebugEnabled() {
		return Constants.DEBUG_LOGGING;
	}

	protected final static void debug(Class<?> cls, String msg) {
		if(isDebugEnabled()) {
			Log.d(LOG_TAG, format(cls, msg));
		}
	}

	protected final static void debug(Class<?> cls, String msg, Throwable t) {
		if(isDebugEnabled()) {
			Log.d(LOG_TAG, format(cls, msg), t);
		}
	}

	protected final static void info(Class<?> cls, String msg) {
			Log.i(LOG_TAG, format(cls, msg));
	}

	protected final static void info(Class<?> cls, String msg, Throwable t) {
			Log.i(LOG_TAG, format(cls, msg), t);
	}

	protected final static void warn(Class<?> cls, String msg) {
			Log.w(LOG_TAG, format(cls, msg));
	}

	protected final static void warn(Class<?> cls, String msg, Throwable t) {
			Log.w(LOG_TAG, format(cls, msg), t);
	}

	protected final static void error(Class<?> cls, String msg) {
			Log.e(LOG_TAG, format(cls, msg));
	}

	protected final static void error(Class<?> cls, String msg, Throwable t) {
			Log.e(LOG_TAG, format(cls, msg), t);
	}

	/**
	 * Prefixes the fully qualified class name. For example, "[jp.almemex.XaidUtils] failed read file.
	 * [...]".
	 */
	private static String format(Class<?> cls, String msg) {
		// getName() gives the full package-qualified name, not the simple name.
		return String.format("[%s] %s", cls.getName(), msg);
	}
}
