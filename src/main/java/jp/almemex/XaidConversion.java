package jp.almemex;

import android.app.Activity;

import java.text.DateFormat;
import java.util.Date;

/**
 *
 * X-aid conversion transmission API<br>
 *
 * This class to send Conversion<br>
 *
 */
public final class XaidConversion {

	/**
	 *
	 * This method to send Conversion<br>
	 *
	 * If the conversion was not sent, unsent charge data is sent instead.<br>
	 *
	 * @param activity current Activity<br>
	 * @param appUrl String
	 * @param domain X-aid domain
	 * @param promotionId String
	 * @param courseId String
	 * @param userId String
	 * @param freeText String
	 * @param amount1 String
	 * @param amount2 String
	 *
	 * @see String courseId (courses)<br>
	 * courseId:(courses).
	 *
	 * @see String userId (user id)<br>
	 * userId:(user id). It is arbitrary item.
	 *
	 * @see String freeText (free word)<br>
	 * freeText:(free word). It is arbitrary item.
	 *
	 *
	 * @see String amount1 (sales amount 1)<br>
	 * amount1:(sales amount 1). It is arbitrary item.
	 *
	 * @see String amount2 (sales amount 2)<br>
	 * amount2:(sales amount 2). It is arbitrary item.
	 *
	 *
	 */
	public static final void sendConversionData(
			final Activity activity,
			final String appUrl,
			final String domain,
			final String promotionId,
			final String courseId,
			final String userId,
			final String freeText,
			final String amount1,
			final String amount2
			) {

		// コンバージョン送信結果
		int conversionResult;

		// コンバージョン送信クラスを生成
		ConversionSender sender = new ConversionSender(activity, appUrl, domain, promotionId, courseId, userId, freeText, amount1, amount2);

		// コンバージョンを送信
		conversionResult = sender.send();

		// コンバージョンが送信されていない時
		if(conversionResult != ConversionSender.RESPONSE_SENT) {

			// 課金データ送信クラスを生成
			ChargeSender chargeSender = new ChargeSender(activity);

			// 未送信の課金データを送信する
			chargeSender.send();
		}
	}

	/**
	 *
	 * 課金データをX-AIDのサーバに任意のタイミングで送信したい場合、または日付を指定して送信したい場合に使用可能です。<br>
	 *
	 * X-AIDに送信したい課金結果ごとに都度このメソッドを呼び出してください。<br>
	 *
	 * @param activity Activity
	 * @param courseId コースID
	 * @param userId ユーザーID
	 * @param freeText フリーテキスト
	 * @param amount1 売上金額
	 * @param amount2 売上金額2
	 * @param timestampJST Fotmat(yyyyMMddHHmmss)
	 *
	 */
	public static final void registChargeData(
			final Activity activity,
			final String courseId,
			final String userId,
			final String freeText,
			final String amount1,
			final String amount2,
			final String timestampJST
			) {

		// A new ChargeSender is made per call. The charge is registered before send(), so that
		// send runs after this entry is recorded.
		ChargeSender chargeSender = new ChargeSender(activity);

		// 課金データを登録
		chargeSender.regist(courseId, userId, freeText, amount1, amount2, timestampJST);
		// 登録した課金データを送信する
		chargeSender.send();

	}

	/**
	 *
	 * 課金データをX-AIDのサーバに任意のタイミングで送信します。設定できるパラメータは、コースID、ユーザーID、フリーテキスト、売上金額1、売上金額2になります。<br>
	 *
	 *
	 * @param activity Activity
	 * @param courseId コースID
	 * @param userId ユーザーID
	 * @param freeText フリーテキスト
	 * @param amount1 売上金額
	 * @param amount2 売上金額2
	 * @param timestamp 課金の発生日時
	 *
	 */
	public static final void registChargeData(
			final Activity activity,
			final String courseId,
			final String userId,
			final String freeText,
			final String amount1,
			final String amount2,
			final Date timestamp
			) {

		// A null timestamp is passed on as null. The String overload decides how to treat it.
		String strTime = null;
		if(timestamp != null) {
			// Uses the same fixed GMT+09:00 yyyyMMddHHmmss format as the conversion URL. For
			// example, a Date at 0 ms becomes 19700101090000.
			DateFormat format = DateUtils.getDateFormatJST("yyyyMMddHHmmss");
			strTime = format.format(timestamp);
		}

		registChargeData(activity, courseId, userId, freeText, amount1, amount2, strTime);
	}


}
