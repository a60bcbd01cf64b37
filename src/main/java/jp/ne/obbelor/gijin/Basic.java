/*
 * Static helpers with no shared state beyond the fixed key. They cover query-string lookup,
 * repeatable AES encryption meant to be paired with Base64 output, copying string arrays,
 * truncating float formatting, a plain OK dialog and a list of image tags pulled from HTML.
 */
package jp.ne.obbelor.gijin;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Base64;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
 * 共通処理
 */
public class Basic {
	// 暗号化キー(AES 128bit)
	private static final byte[] CIPHER_KEY = "GijinAmbitionKey".getBytes();

	// URLのパラメータ値を取得(デコードせずそのまま、無ければ空文字)
	public static String Url_Parameter(String url, String name){
		// Only text after the first '?' is searched. Matching on name plus '=' keeps "id" from
		// hitting "idx=2", so for "a.php?id=1&idx=2" the name "idx" gives "2". The first match
		// wins.
		int start = url.indexOf("?");
		if(start == -1){
			return "";
		}
		String[] params = url.substring(start + 1).split("&");
		for(int i = 0; i < params.length; i++){
			if(params[i].startsWith(name + "=")){
				return params[i].substring(name.length() + 1);
			}
		}
		return "";
	}

	// 暗号化(同じデータなら常に同じ結果)
	public static byte[] Cipher_Encode(byte[] data){
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CIPHER_KEY, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Any failure becomes unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	// Base64変換(改行なし)
	public static String Base64_Encode(byte[] data){
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	// 配列から指定位置の要素を削除
	public static String[] ArrayDelete(String[] array, int index){
		// index must be within 0..length-1. For ["a","b","c"] and index 1, the two copies give
		// ["a","c"].
		String[] tmp = new String[array.length - 1];
		System.arraycopy(array, 0, tmp, 0, index);
		System.arraycopy(array, index + 1, tmp, index, array.length - index - 1);
		return tmp;
	}

	// 配列の最後に要素を追加
	public static String[] ArrayInsert(String[] array, String value){
		String[] tmp = new String[array.length + 1];
		System.arraycopy(array, 0, tmp, 0, array.length);
		tmp[array.length] = value;
		return tmp;
	}

	// 小数点以下を指定桁で切り捨てて文字列に
	public static String Float_Cut(float value, int digits){
		// Float.toString keeps the short decimal form instead of the float's binary expansion.
		// ROUND_DOWN cuts toward zero, so 1.953125 with 4 digits gives "1.9531", and -1.55 with 1
		// digit gives "-1.5".
		return new BigDecimal(Float.toString(value)).setScale(digits, BigDecimal.ROUND_DOWN).toPlainString();
	}

	// メッセージ表示
	public static void showDialog(Activity activity, String title, String message){
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setPositiveButton("OK", null);
		ad.create();
		ad.show();
	}

	// HTML内の画像タグ一覧
	public static String Html_ImageList(String html){
		String list = "<ul>";
		Matcher m = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
		while(m.find()){
			list += "<li>" + m.group() + "</li>";
		}
		return list + "</ul>";
	}
}
