/*
 * Builds date formatters pinned to Japan time for the SDK's timestamps.
 */
package jp.almemex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 *
 * 日付関連のユーティリティメソッドをまとめたクラスです。<br>
 *
 */
public final class DateUtils {

	/**
	 *
	 * 日本時間の日付フォーマットオブジェクトを生成します。<br>
	 *
	 * @param aPattern 日付フォーマットのパターン
	 * @return DateFormat
	 *
	 */
	protected static final DateFormat getDateFormatJST(String aPattern) {

		SimpleDateFormat sdf = new SimpleDateFormat(aPattern, Locale.JAPAN);
		// A fixed offset rather than a zone id, so there is never a daylight-saving shift.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));

		return sdf;
	}

}
