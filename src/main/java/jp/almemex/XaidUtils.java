/*
 * Gathers the SDK's file, hashing and path helpers. Values are stored as text files in
 * FILE_ENCODING under the app's private files directory. Write failures are logged and swallowed,
 * and read failures return an empty string, so callers get no exceptions from I/O. Files for the
 * domain, promotion id, charge list and device id sit under XAID_SDK_DIR. The first-time and
 * sent-time markers sit directly in the files directory.
 */
package jp.almemex;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 *
 * X-aidのユーティリティメソッドをまとめたクラス。<br>
 *
 */
public final class XaidUtils {

	/**
	 *
	 * ファイルにデータを書き込みます。<br>
	 *
	 * @param file 書き込み先ファイル
	 * @param time 書き込むデータ Format - Long
	 *
	 */
	protected final static void writeFile(File file, long time) {
		// Stores the long as decimal text, for example 1000 becomes "1000", so the value read back
		// can be parsed with Long.parseLong.
		writeFile(file, Long.toString(time));
	}

	/**
	 *
	 * ファイルにデータを書き込みます。<br>
	 *
	 * @param file 書き込み先ファイル
	 * @param time 書き込むデータ Encode - UTF-8
	 *
	 */
	protected final static void writeFile(File file, String time) {

		// Missing parent directories are created first; if that fails, nothing is written and the
		// method returns after logging.
		File dir = file.getParentFile();
		if (!dir.isDirectory()) {

			if (!dir.mkdirs()) {
				XaidLog.error(ConversionSender.class,"failed make directory. [" + dir.getPath() + "]");
				return;
			}
		}

		FileOutputStream bos = null;
		try {
			// FileOutputStream truncates the file, so it holds only the latest value, never an
			// appended history.
			bos = new FileOutputStream(file);
			bos.write(time.getBytes(Constants.FILE_ENCODING));
			bos.flush();
		} catch (IOException e) {
			XaidLog.error(ConversionSender.class,"failed output file. [" + file.getPath() + "]", e);
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					XaidLog.warn(ConversionSender.class,"failed close FileOutputStream. [" + file.getPath() + "]", e);
				}
			}
		}
	}

	/**
	 *
	 * ファイルからデータを読み込みます。<br>
	 *
	 * @param file 読み込むファイル
	 * @return 読み込んだ文字列。失敗時は空文字
	 *
	 */
	protected final static String readFile(File file) {

		FileInputStream bis = null;
		try {

			// Reads the whole file in READ_BUFFER_SIZE chunks until read returns -1, then decodes
			// all bytes at once so multi-byte characters are not split.
			bis = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			byte[] buf = new byte[Constants.READ_BUFFER_SIZE];
			while (true) {
				int size = bis.read(buf, 0, buf.length);
				if (size == -1) {
					break;
				}
				out.write(buf, 0, size);
			}
			out.close();

			return new String(out.toByteArray(), Constants.FILE_ENCODING);

		} catch (IOException e) {
			XaidLog.error(ConversionSender.class,"failed read file. [" + file.getPath() + "]", e);

		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					XaidLog.warn(ConversionSender.class,"failed close FileInputStream. [" + file.getPath() + "]", e);
				}
			}
		}

		// Reached only after an IOException, such as a missing file; callers get "" instead of
		// null.
		return "";
	}

	/**
	 *
	 * 渡された値をMD5にハッシュ化します。<br>
	 *
	 * @param seed 渡された値
	 *
	 * @return MD5にハッシュ化された値
	 *
	 */
	protected final static String md5(String seed) {

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("md5");

		} catch (NoSuchAlgorithmException e) {
			XaidLog.error(XaidUtils.class,"failed digest md5. seed = " + seed, e);
			return "";
		}

		StringBuilder sb = new StringBuilder(40);

		byte[] hash;
		try {
			hash = digest.digest(seed.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			XaidLog.error(XaidUtils.class,"failed digest md5. seed = " + seed, e);
			return "";
		}

		for (byte b : hash) {

			// Masking turns the signed byte into 0 to 255, and single digits get a leading zero,
			// so byte 0x0A gives "0a" and a 16-byte digest gives 32 hex characters.
			int intHash = 0xFF & b;
			if (intHash < 0x10) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(intHash));
		}

		return sb.toString();
	}

	/**
	 * @param activity Activity
	 * @return ドメインファイル
	 */
	protected static final File getDomainFile(Activity activity) {
		// Builds the path without creating anything; writeFile creates the directory on first
		// write.
		return new File(activity.getFilesDir() + "/" + Constants.XAID_SDK_DIR, "domain");
	}
	
	/**
	 * @param activity Activity
	 * @return プロモーションIDファイル
	 */
	protected static final File getPromotionIdFile(Activity activity) {
		return new File(activity.getFilesDir() + "/" + Constants.XAID_SDK_DIR, "promotionId");
	}
	
	/**
	 * @param activity Activity
	 * @return チャージディレクトリ
	 */
	protected static final File getChargeListDir(Activity activity) {
		return new File(activity.getFilesDir() + "/" + Constants.XAID_SDK_DIR, "charge_list");
	}
	
	/**
	 *
	 * デバイスIDを返します。初回はランダムなUUIDを作り、ファイルに保存します。<br>
	 *
	 * @param activity Activity
	 * @return デバイスID。失敗時は空文字
	 *
	 */
	protected static final String getDeviceId(Activity activity) {
		// The first call stores a random UUID and every later call reads the same one back; if the
		// write failed, readFile returns "".
		File file = new File(activity.getFilesDir() + "/" + Constants.XAID_SDK_DIR, "deviceId");
		if (!file.exists()) {
			writeFile(file, UUID.randomUUID().toString());
		}
		return readFile(file);
	}

	/**
	 *
	 * 送信済み判定ファイルの存在をチェックします。<br>
	 *
	 * 存在する場合はtrueを、存在しない場合は、falseを返します。<br>
	 *
	 * @return 送信済み判定ファイルの存在 boolean
	 *
	 */
	protected static boolean hasSentFirst(Activity activity) {

		// The same name as ConversionSender.getSentTimeFile, so this check sees the marker that
		// send() writes.
		File dataFile = activity.getFileStreamPath(".xaid_sdk_SentTime");

		boolean retVal = false;
		if (dataFile.exists()) {
			retVal = true;
		}

		return retVal;
	}



}
