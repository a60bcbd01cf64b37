/*
 * Sends a one-time conversion pingback by opening a built URL through an ACTION_VIEW intent, using
 * marker files in the app's private storage to remember the first start time and whether the send
 * already happened. The constructor checks the required arguments and resolves a device id. send()
 * first checks the sent-time marker, then records the first start time once and stores the current
 * domain and promotion id in files. It then calls isConnectable(), which fills authKey through
 * AuthManager, before getPingbackURL() builds the query. The sent-time marker is written last, so
 * a failed attempt can be retried on a later call. XaidConversion.sendConversionData sends pending
 * charge data whenever the result is anything other than RESPONSE_SENT.
 */
package jp.almemex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

/**
 *
 * コンバージョン送信クラス<br>
 *
 * コンバージョンの送信処理を行うクラスです。<br>
 *
 */
public final class ConversionSender {

	/**
	 * Stays -1 until send() records a first start; getPingbackURL reads the time back from the
	 * first-time file, not from this field.
	 */
	protected long firstStartTime = -1;

	protected Activity activity;
	protected String appUrl;
	protected String domain;
	protected String promotionId;
	protected String courseId;
	protected String userId;
	protected String freeText;
	protected String amount1;
	protected String amount2;
	/**
	 * Null until isConnectable() succeeds; getPingbackURL encodes it as xau, so it has to be
	 * called after a successful network check.
	 */
	protected String authKey;
	protected String deviceId;
	
	/**
	 * Result codes of send(): 100 sent, 0 already sent, 10 network check failed, 10000 for any
	 * exception.
	 */
	protected static final int RESPONSE_SENT					= 100;
	protected static final int RESPONSE_ALREADY_SENT			= 0;
	protected static final int RESPONSE_NETWORK_UNAVAILABLE		= 10;
	protected static final int RESPONSE_FAIL					= 10000;
	
	/**
	 *
	 * コンストラクタ。<br>
	 *
	 * @param activity Activity  
	 * @param appUrl String
	 * @param domain String
	 * @param promotionId String
	 * @param courseId String
	 * @param userId String
	 * @param freeText String
	 * @param amount1 String
	 * @param amount2 String
	 * 
	 */
	protected ConversionSender(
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
		
		// Only these five are required; userId, freeText, amount1 and amount2 may be null, and
		// getPingbackURL then leaves their query values empty.
		if(activity == null || appUrl == null || domain == null || promotionId == null || courseId == null) {
			throw new IllegalArgumentException("parameter is null");
		}
		
		this.activity = activity;
		this.appUrl = appUrl;
		this.domain = domain;
		this.promotionId = promotionId;
		this.courseId = courseId;
		this.userId = userId;
		this.freeText = freeText;
		this.amount1 = amount1;
		this.amount2 = amount2;
		
		this.authKey = null;
		
		// The device ID file keeps one random UUID per install, so charges carry the same uid as
		// the conversion.
		String uuid = XaidUtils.getDeviceId(activity);
		
		if(uuid != null && uuid != "") {
			
			this.deviceId = uuid;
			
		} else {
			
			XaidLog.warn(this.getClass(),"failed get DeviceId. (DeviceId is NULL)");
			
			// With no stored id a fixed placeholder is used, so the uid parameter is still filled.
			this.deviceId = "virtualDeviceID";
		}
	}

	/**
	 *
	 * コンバージョンの送信を行います。<br>
	 *
	 */
	protected int send() {

		// Starting at RESPONSE_FAIL means an exception thrown anywhere below returns the failure
		// code, because the catch block does not assign one.
		int response = RESPONSE_FAIL;

		try {
			
			// An existing sent-time marker short-circuits everything: no files are touched, no
			// network check is made, and RESPONSE_ALREADY_SENT is returned.
			if(!hasSent()) {
				
				// Written only when the file is missing, so a retry after a network failure keeps
				// the first recorded time in the xtm parameter.
				if (isFirst()) {
					this.firstStartTime = new Date().getTime();
					XaidUtils.writeFile(getFirstTimeFile(), this.firstStartTime);
				}

				// The stored domain and promotion id are rewritten only when missing or different,
				// so they always hold the values of the latest call.
				File domainFile = XaidUtils.getDomainFile(activity);
				
				if (!domainFile.exists()) {
					XaidUtils.writeFile(domainFile, domain);
				} else {
					
					String fileDomain = XaidUtils.readFile(domainFile);
					
					if(!fileDomain.equals(domain)) {
						XaidUtils.writeFile(domainFile, domain);
					}
				}
				
				File promotionIdFile = XaidUtils.getPromotionIdFile(activity);
				
				if (!promotionIdFile.exists()) {
					XaidUtils.writeFile(promotionIdFile, promotionId);
				} else {
					
					String filePromotionId = XaidUtils.readFile(promotionIdFile);
					
					if(!filePromotionId.equals(promotionId)) {
						XaidUtils.writeFile(promotionIdFile, promotionId);
					}
				}

				// The network check has to come before getPingbackURL because it is what sets
				// authKey.
				if (isConnectable()) {

						String url = getPingbackURL();

						if(XaidLog.isDebugEnabled()) {
							XaidLog.debug(this.getClass(),"URL => " + url);
						}

						Uri uri = Uri.parse(url);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						// The pingback reaches the server through whichever app handles the URL;
						// send() does not wait for or read any reply.
						activity.startActivity(i);

						long time = new Date().getTime();
						// The marker is written only after startActivity returns; if startActivity
						// throws, no marker exists and the next call tries again.
						XaidUtils.writeFile(this.getSentTimeFile(), time);

						response = RESPONSE_SENT;
					XaidLog.info(this.getClass(),"conversion sent.");

				} else {
					response = RESPONSE_NETWORK_UNAVAILABLE;
					XaidLog.info(this.getClass(),"network is unavailable");
				}
			} else {
				response = RESPONSE_ALREADY_SENT;
				XaidLog.info(this.getClass(),"already sent");
			}

		} catch (Throwable e){
			XaidLog.error(this.getClass(),"Others Error (X-aid Android SDK)",e);
		}

		return response;
	}

	/**
	 *
	 * ファーストファイルを返します。<br>
	 *
	 * @return FirstTimeFile File
	 *
	 */
	protected File getFirstTimeFile() {
		return activity.getFileStreamPath(".xaid_sdk_FirstTime");
	}

	/**
	 *
	 * 送信済みファイルを返します。<br>
	 *
	 * @return SentTimeFile File
	 *
	 */
	protected File getSentTimeFile() {
		// Same file name that XaidUtils.hasSentFirst checks, so the two names must stay identical.
		return activity.getFileStreamPath(".xaid_sdk_SentTime");
	}

	/**
	 *
	 * ファーストファイルが存在しない場合にtrueを返します。<br>
	 *
	 * @return boolean
	 *
	 */
	protected boolean isFirst() {

		File dataFile = getFirstTimeFile();

		boolean retVal = false;
		if (!dataFile.exists()) {
			XaidLog.debug(this.getClass(),"FirstTimeFile not found.");
			retVal = true;
		} else {
			XaidLog.debug(this.getClass(),"FirstTimeFile found.");
		}

		return retVal;
	}

	/**
	 *
	 * 送信済みファイルの存在を返します。<br>
	 *
	 * @return boolean
	 *
	 */
	protected boolean hasSent() {

		boolean retVal = XaidUtils.hasSentFirst(activity);
		if (retVal) {
			XaidLog.debug(this.getClass(),"SentTimeFile found.");
		} else {
			XaidLog.debug(this.getClass(),"SentTimeFile not found.");
		}

		return retVal;
	}

	/**
	 *
	 * 通信が可能かを返します。<br>
	 *
	 * @return boolean
	 *
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 *
	 */
	protected boolean isConnectable() throws MalformedURLException, UnsupportedEncodingException {

		// checkNetwork() decides reachability; its auth key is kept only on success, so a failed
		// check leaves authKey as it was.
		AuthManager manager = new AuthManager(domain, promotionId, deviceId);
		boolean isAuth = manager.checkNetwork();
		
		if(isAuth) {
			this.authKey = manager.getAuthKey();
		}
		
		return isAuth;
	}

	/**
	 *
	 * XaidのURLを作成します。<br>
	 *
	 * @return XaidURL String
	 *
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 *
	 */
	protected String getPingbackURL() throws MalformedURLException, UnsupportedEncodingException {

		StringBuilder sb = new StringBuilder(100);

		sb.append("http://").append(domain).append(Constants.SUFFIX_PINGBACK_URL);

		sb.append("?app_link=");
		if (appUrl != null) {
			sb.append(URLEncoder.encode(appUrl, Constants.URL_ENCODING));
		}

		sb.append("&xst=");
		sb.append(URLEncoder.encode(promotionId, Constants.URL_ENCODING));

		sb.append("&crs=");
		if (courseId != null) {
			sb.append(URLEncoder.encode(courseId, Constants.URL_ENCODING));
		}

		sb.append("&xui=");
		if (userId != null && !userId.equals("")) {
			sb.append(URLEncoder.encode(userId, Constants.URL_ENCODING));
		}

		sb.append("&x1=");
		if (freeText != null && !freeText.equals("")) {
			sb.append(URLEncoder.encode(freeText, Constants.URL_ENCODING));
		}

		// The file holds epoch milliseconds as decimal text. It is shown in fixed GMT+09:00 as
		// yyyyMMddHHmmss, so 0 ms becomes "19700101090000".
		String time = XaidUtils.readFile(this.getFirstTimeFile());

		DateFormat format = DateUtils.getDateFormatJST("yyyyMMddHHmmss");
		time = format.format(new Date(Long.parseLong(time)));

		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(this.getClass(),"time = " + time);
		}

		sb.append("&xtm=").append(URLEncoder.encode(time, Constants.URL_ENCODING));

		sb.append("&uid=");
		if (deviceId != null && !deviceId.equals("")) {
			sb.append(URLEncoder.encode(deviceId, Constants.URL_ENCODING));
		}

		sb.append("&xau=");
		sb.append(URLEncoder.encode(this.authKey, Constants.URL_ENCODING));

		sb.append("&amount1=");
		if (amount1 != null && !amount1.equals("")) {
			sb.append(URLEncoder.encode(amount1, Constants.URL_ENCODING));
		}
		
		sb.append("&amount2=");
		if (amount2 != null && !amount2.equals("")) {
			sb.append(URLEncoder.encode(amount2, Constants.URL_ENCODING));
		}

		sb.append("&sdkver=");
		sb.append(URLEncoder.encode(Constants.VERSION, Constants.URL_ENCODING));

		return sb.toString();
	}
}
