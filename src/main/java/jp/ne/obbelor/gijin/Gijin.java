/*
 * Hosts a full-screen WebView that starts from a local asset page and sends every page request
 * with a custom user agent carrying the carrier name and an encoded per-install UUID. It also
 * hands mailto, tel, browser-prefixed and affiliate links to other apps. onCreate builds the views
 * and creates or reads the UUID in the "user" preferences. It then either resumes a saved
 * affiliate return URL or calls Home, which resets the history array and Html_Size that later code
 * depends on. The history array is filled in onPageFinished and trimmed by the back key and the
 * return button, and it drives back navigation. The menu key toggles Menu_Flag and rebuilds the
 * frame as either web-only or web plus button bar, while onClick swaps button sets inside
 * btnLinearLayout.
 */
package jp.ne.obbelor.gijin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import jp.ne.obbelor.gcm.GcmHelper;
import jp.almemex.XaidConversion;

/**
 * Activity that is also the click listener for every button it creates, so onClick dispatches by
 * comparing the clicked view against each button field.
 */
public class Gijin extends Activity implements View.OnClickListener {
	/* URL
	 * ローカル
	 */
	private static final String URL_ASSETS = "file:///android_asset/";
	// 開始ページ
	private static final String URL_HOME1 = "login.html";
	// ゲーム
	private static final String MAIN_DOMAIN = "app.example"; 
	private static final String URL_GAME = "http://app.example";
	// 鯖
	private static final String AUTH_DOMAIN = "auth.app.example";
	// ユーザー情報変更
	private static final String URL_AUTH_ROOT = "https://"+AUTH_DOMAIN+"";
	/**
	 * Substituted for the <##URL_AUTH##> placeholder in the home asset page by Home.
	 */
	private static final String URL_AUTH = URL_AUTH_ROOT+"/auth/change/index.php";
	// 会員登録URL
	private static final String URL_REGIST = URL_AUTH_ROOT+"/auth/regist/regist_index.php";
	// 空き確認URL
	private static final String URL_CHECK = URL_AUTH_ROOT+"/auth/regist/idpass_check_index.php";
	// APP_VER
	private static final String APP_VER = "GIJIN_ver04";
	
	private WebView webView;
    private FrameLayout linearLayout;
    private View view_filter;
    /**
     * Reference page width in pixels used as the divisor in Display_Common; set to HTML_BASICSIZE
     * by Home and by the re-access path in onCreate, and must be non-zero before any zoom
     * calculation.
     */
    private int Html_Size;
    private WebSettings webSettings;
    private LinearLayout btnLinearLayout;
    private TextView textviewZoom;
	/**
	 * Page source and base URL that the html and html< debug buttons reload; Home clears source.
	 */
	private String source = "";
	private String resource = "";
	private String carrier;
	/**
	 * Per-install UUID from the "user" preferences, encoded into both the user agent and the
	 * affiliate id.
	 */
	private String user_agent_uid;
	/**
	 * The WebView's default user agent, captured before it is overridden so UserAgent can append
	 * to it without nesting its own suffix.
	 */
	private String user_agent_tid;
	private String urlNow = "";
	private String urlNow2 = "";
	/**
	 * 0 shows the source as-is and 1 shows the transformed view; each html or html< press flips
	 * it, and Home resets it.
	 */
	private int htmlMode = 0;
	// ブラウザの戻るの振る舞い制御用
	private String[] history;
	/**
	 * 0 means the button bar is shown (Layout), 1 means the web view only (Layout2).
	 */
	private int Menu_Flag = 0;
	private int zoom_flg;
	// ボタン表示
	private Button buttonHtmlTop;
	private Button buttonZoommenu;
	private Button buttonDebugmenu;
	private Button buttonInfomenu;
	private Button buttonZoomin;
	private Button buttonZoomout;
	private Button buttonZoomReset;
	private Button buttonHtmlTag;
	private Button buttonMenutop;
	private Button buttonHtml;
	private Button buttonURL;
	private Button buttonURL2;
	private Button buttonDebug;
	private Button buttonUserAgent;
	private int debug_flg;
	// ブラウザ戻る時の振る舞い
	private static final int BROWSER_TYPE = 2;
	// ブラウザの種類
	private static final int BROWSER_TYPE_NORMAL = 0;
	// デバッグ
	private static final int BROWSER_TYPE_DEBUG = 1;
	// リリース
	private static final int BROWSER_TYPE_RELEASE = 2;
    private static final int BROWSER_RETURN = 5;
    // ボタン用レイアウト(LinerLayout)
    private static final int FILL_PARENT = LinearLayout.LayoutParams.FILL_PARENT;
    private static final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
    
    // HTMLの基準サイズ
    static final int HTML_BASICSIZE = 320;

    // ボタン表記用
	private ImageButton ibuttonHome;
	private ImageButton ibuttonZoomin;
	private ImageButton ibuttonZoomout;
	private ImageButton ibuttonReturn;   
    
    Activity ac;
    private GcmHelper _gcmHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);

        ac = this;
        // Translucent overlay placed over the frame while a page loads; onDraw fills the frame's
        // current size with black at alpha 127 of 255, about half opacity.
        view_filter = new View(ac){
            @Override
            protected void onDraw(Canvas canvas) { 
            	// 背景のビューを暗くする加工
            	Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(127, 0, 0, 0));
                canvas.drawRect(new Rect(0, 0, linearLayout.getWidth(), linearLayout.getHeight()), paint); 
            }
        };
    	// ロード時のイベント処理
		webView.setWebViewClient(new WebViewClient(){
			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Turns on the title-bar spinner; onPageFinished turns it off.
				setProgressBarIndeterminateVisibility(true);

	    		// Reapplies the custom user agent and the JavaScript and plugin settings at the
	    		// start of every load.
	    		view.getSettings().setUserAgentString(UserAgent());
				view.getSettings().setJavaScriptEnabled(true);
				view.getSettings().setPluginsEnabled(true);
				view.getSettings().setPluginState(WebSettings.PluginState.ON);
		        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

				// ロード中は背景を暗くする
		        linearLayout.removeView(view_filter);
				// Removing first keeps the overlay from being added twice, which addView rejects
				// for a view that already has a parent. Index 1 puts it just above the web view at
				// index 0, and below the button bar when that is shown.
				linearLayout.addView(view_filter, 1);

	    		super.onPageStarted(view, url, favicon);
		    }
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// True means this method handled the URL and the WebView must not load it; only
				// the plain-link path leaves it false.
				boolean filter = false;
				// メール用書き換え
				if(url.startsWith("mailto:")){
					filter = true;
					Uri uri = Uri.parse(url);
			        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			        startActivity(intent);
				} else
				// 電話用書き換え
				if(url.startsWith("tel:")){
					filter = true;
					Uri uri = Uri.parse(url);
			        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			        startActivity(intent);
				}  else
				// ライン用書き換え
				if(url.startsWith("http://line.")){
					filter = true;
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}  else
				// ブラウザ用書き換え
				if(url.startsWith("browser:")){
					filter = true;
					String tmp_url = url.replaceAll("browser:", "");
					Uri uri = Uri.parse(tmp_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else
				// 広告用書き換え
				{
					// アフィリ用のAD_URLがあった場合
					String sp_aurl = Basic.Url_Parameter(url,"sp_aurl");
					// A non-empty sp_aurl value marks an affiliate link: the code records a
					// charge, saves a return URL, launches the target app, then loads the return
					// URL here.
					if(sp_aurl.length() > 0 ){
						// Xaid に課金データを登録
						String id = URLEncoder.encode(Basic.Base64_Encode(Basic.Cipher_Encode(user_agent_uid.getBytes())));
						SimpleDateFormat sdfTS = new SimpleDateFormat(
						"yyyyMMddHHmmss");						
						XaidConversion.registChargeData(ac, null, id, "", "1", null, sdfTS.format(new Date()));

						// 戻り用URLのパラメータから削除
						String reaccess_url = url.replace("sp_aurl="+sp_aurl, "");
						
						// 戻り用URLを記録
						SharedPreferences pref_affili = getSharedPreferences("affili", MODE_PRIVATE);
						SharedPreferences.Editor e = pref_affili.edit();
						e.putString("reaccess_url", reaccess_url);
						// 保存時のタイムスタンプ
				        e.putLong("reaccess_save_utime", System.currentTimeMillis());
						e.commit();

						if(sp_aurl.indexOf("?") == -1){
							sp_aurl += "?";
						}
						
						// 本体アプリ直叩き用URL
						String charge_access_url = 
							URLDecoder.decode(sp_aurl) 
							+"&id="+ id;

						// スキームを登録しているアプリがあれば起動
						Uri uri = Uri.parse(charge_access_url);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						// If no app handles the URL, the exception is only logged and the return
						// URL still loads below.
						try {
							startActivity(i);
						} catch (ActivityNotFoundException ex) {
							ex.printStackTrace();
						}

						url = reaccess_url;
						filter = true;
						// Loads the return URL in this view; returning true keeps the WebView from
						// also loading the original link.
						view.loadUrl(url);
					} else {
						view.getSettings().setUserAgentString(UserAgent());
						view.getSettings().setJavaScriptEnabled(true);
						view.getSettings().setPluginsEnabled(true);
						view.getSettings().setPluginState(WebSettings.PluginState.ON);
				        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						// filter stays false here, so the WebView loads the link itself.
						super.shouldOverrideUrlLoading(view, url);
						}
				}
				
				return filter;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
		        setProgressBarIndeterminateVisibility(false);
		        
				// 戻るボタン用の履歴を記録
				// 履歴の五件以上は捨てる
				if(history.length >= 5){
					// Once five entries are held, index 0, the oldest, is passed to ArrayDelete
					// before the new URL is appended.
					history = Basic.ArrayDelete(history, 0);
				}
				// Every finished load appends its URL here, including loads started by back
				// navigation.
				history = Basic.ArrayInsert(history, url);
				// ロード後常に背景を戻す
		        linearLayout.removeView(view_filter);
			}
		});
		
		// レイアウトの設定
		linearLayout = new FrameLayout(this);
		// A FrameLayout stacks its children, so views added later or at a higher index draw over
		// the web view.
		setContentView(linearLayout);
		
		btnLinearLayout = new LinearLayout(this);
		
		// ボタン追加

        Resources r = getResources();
        Bitmap bmp1 = BitmapFactory.decodeResource(r, android.R.drawable.ic_menu_zoom);
        Bitmap bmp2 = BitmapFactory.decodeResource(r, R.drawable.ic_menu_zoomout);
        Bitmap bmp3 = BitmapFactory.decodeResource(r, R.drawable.icon_nw);
        Bitmap bmp4 = BitmapFactory.decodeResource(r, android.R.drawable.ic_menu_revert);
     
        // ホーム
        ibuttonHome = new ImageButton(this);
        ibuttonHome.setImageBitmap(bmp3);
        ibuttonHome.setOnClickListener(this);
        // ズームイン
        ibuttonZoomin = new ImageButton(this);
        ibuttonZoomin.setImageBitmap(bmp1);
        ibuttonZoomin.setOnClickListener(this);
        // ズームアウト
        ibuttonZoomout = new ImageButton(this);
        ibuttonZoomout.setImageBitmap(bmp2);
        ibuttonZoomout.setOnClickListener(this);
        // 戻る
        ibuttonReturn = new ImageButton(this);
        ibuttonReturn.setImageBitmap(bmp4);
        ibuttonReturn.setOnClickListener(this);
        
        // メイン（ボタン表示）
		Layout_Main();
		// メイン（WEB画面表示のみ）
		Layout2();
		
		webSettings = webView.getSettings();

    	// キャリア名
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	String ope = tm.getNetworkOperatorName();
    	// The upper-cased operator name goes into UserAgent and must be set before any page load
    	// calls it.
    	carrier = ope.toUpperCase();
    	// 識別用IDが保存されていなければ新規発行
    	SharedPreferences pref_user = this.getSharedPreferences("user", MODE_PRIVATE);
    	String uuid = pref_user.getString("uuid", "");
    	// An empty value means first run: a random UUID is generated and committed so later
    	// launches reuse it.
    	if(uuid.length() == 0){
    		SharedPreferences.Editor e = pref_user.edit();
    		uuid = UUID.randomUUID().toString();
    		e.putString("uuid", uuid);
    		e.commit();
    	}
    	user_agent_uid = uuid;
    	// 標準のユーザーエージェントを記録する
    	user_agent_tid = webSettings.getUserAgentString();
    	// ユーザーエージェントの設定を変える
		webSettings.setUserAgentString(UserAgent());
		// ＪＳを使う
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		
		// GCM の初期化
		this._gcmHelper = new GcmHelper(this);
    	// Only a launch with ACTION_VIEW considers a saved affiliate return URL.
    	Intent intent = getIntent();
    	String action  = intent.getAction();
    	if(Intent.ACTION_VIEW.equals(action)) {
     	   // アフィリ用のURLが継続しているならその先を読み込む
     	    SharedPreferences pref_affili = this.getSharedPreferences("affili", MODE_PRIVATE);
     	    String reaccess_url = pref_affili.getString("reaccess_url", "");
			// 保存時のタイムスタンプ
			long reaccess_save_utime = pref_affili.getLong("reaccess_save_utime", 0L);
     	    
     	    // A saved URL is cleared whether or not it is still fresh, so it is used at most once.
     	    if(reaccess_url.length() > 0){
     	    	// 保存内容を消去
     	    	pref_affili.edit().clear().commit();
    	        // 保存から５分以内なら戻り用URLを読み込む
    			if(300000L > (System.currentTimeMillis() - reaccess_save_utime)){
    				// 履歴をリセットする
    				history = new String[]{};
    				// 倍率を100%に設定
    				Html_Size = HTML_BASICSIZE;
    				// This path skips Home, so it sets history and Html_Size itself, since
    				// onPageFinished and Display_Common need both.
    				webView.setInitialScale(100);
    				webView.loadUrl(reaccess_url);      
    				// Returning here also skips the conversion send below.
    				return;
    			}
    		
     	    }
        }
    	// ホーム画面を表示
		Home(URL_HOME1);
    	
		// Xaid コンバージョン送信
		String id = URLEncoder.encode(Basic.Base64_Encode(Basic.Cipher_Encode(user_agent_uid.getBytes())));
		// Runs only when the home page was shown, not on the return-URL path, and passes the same
		// encoded UUID as id.
		XaidConversion.sendConversionData(ac ,"https://auth.app.example/affili/xaid_affili.php?id="+ id,"www.almemex.jp/r/" ,"YOUR_XAID_APP_ID" , "0", id,"",null,null );
	}

	/**
	 * A null URL or the bare asset base URL goes through Home, which reloads the asset page and
	 * resets history; any other URL loads in place.
	 */
	public void Page(String url){
        setProgressBarIndeterminateVisibility(true);
		if(url == null || url.equals(URL_ASSETS)){
			Home(URL_HOME1);
		} else {
			webView.loadUrl(url);
		    webView.requestFocus();
		}
	}
	
	/**
	 * Sets debug_flg to 1 or 0 according to the choice; show returns at once, so the flag changes
	 * later, inside the click callback.
	 */
	public void showDialog_Debug(final Activity activity) {
	    AlertDialog.Builder ad = new AlertDialog.Builder(activity);
	    ad.setTitle("デバッグ表示の有無");
	    ad.setMessage("有 or 無");
	    ad.setPositiveButton("有", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	            activity.setResult(RESULT_OK); // setResultで結果を渡す
	    		debug_flg = 1;
	        }
	    });
	    ad.setNegativeButton("無", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	            activity.setResult(RESULT_OK); // setResultで結果を渡す
	    		debug_flg = 0;
	        }
	    });
	    ad.create();
	    ad.show();
	}

	
	/**
	 * Static because it only uses the passed activity; "Yes" finishes it and "No" just dismisses.
	 */
	private static  void showDialog_Term(final Activity activity){
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("アプリの終了");
		ad.setMessage("アプリを終了しますか？");
		ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.setResult(RESULT_OK); // setResultで結果を渡す

				// 選ばれたボタンの種類がはいの処理
				activity.finish();
			}
		});
		ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.setResult(RESULT_OK); // setResultで結果を渡す

				// 選ばれたボタンの種類がいいえの処理（処理無し）
			}
		});
		ad.create();
		ad.show();
	}
	
	/**
	 * "Yes" calls Home, which also clears history, so the back key afterwards offers to exit.
	 */
	private void showDialog_Top(final Activity activity){
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("トップへ");
		ad.setMessage("トップへ戻りますか？");
		ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.setResult(RESULT_OK); // setResultで結果を渡す

				// 選ばれたボタンの種類がはいの処理
				Home(URL_HOME1);
			}
		});
		ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.setResult(RESULT_OK); // setResultで結果を渡す

				// 選ばれたボタンの種類がいいえの処理（処理無し）
			}
		});
		ad.create();
		ad.show();
	}
	
	/**
	 * The icon and text variants of the zoom and top buttons share branches.
	 */
	@Override
	public void onClick(View v) {
		// ズームボタンが押された場合
		if(v == ibuttonZoomin || v == buttonZoomin){
			webView.zoomIn();
    	} else 
		if(v == ibuttonZoomout || v == buttonZoomout){
			// Zooms out only while the scale is at least 1.25 times the fitted scale from
			// Display_Common2, so the page is not shrunk below that fit.
			float set = Display_Common2();
			if(webView.getScale() >= set * 1.25f){
				webView.zoomOut();
    		}
    	} else
    	// デフォルトボタンが押された場合
		if(v == buttonZoomReset){
    		float set = Display_Common2();
    		// Steps zoomOut or zoomIn until getScale equals the fitted scale exactly.
    		while(webView.getScale() != set){
	    		if(webView.getScale() > set){
					webView.zoomOut();
    		    } else {
	    			webView.zoomIn();
    		    }
    		}
    		textviewZoom.setText("倍率："+ Basic.Float_Cut(webView.getScale(),4));
    	} else
    	// htmlボタンが押された場合
		if(v == buttonHtml){
    		String source2 = source;
    		// Each press flips between 0 and 1, so a second press shows the unmodified source
    		// again.
    		htmlMode = (htmlMode + 1) % 2;
    		if(htmlMode != 0){
    			// 画像リスト取得
    			source2 = Basic.Html_ImageList(source2);
    		}
    		// データ紐付け
			webView.loadDataWithBaseURL(resource, source2, "text/html", "UTF-8", null);
    	} else
    	// html<ボタンが押された場合
		if(v == buttonHtmlTag){
    		String source2 = source;
    		htmlMode = (htmlMode + 1) % 2;
    		if(htmlMode != 0){
    			// タグを平文で表示
    			source2 = source.replaceAll("<", "&lt;");
    		}
    		// データ紐付け
			webView.loadDataWithBaseURL(resource, source2, "text/html", "UTF-8", null);
     	} else 
    	// リターンが押された場合
		if(v == ibuttonReturn){
    		// ２ページ以上あるなら一つ前へ戻る
    		if(history.length > 1){
    			// Trace with history [A,B,C]: C is dropped, B is loaded, then B is dropped too,
    			// leaving [A]. onPageFinished re-appends B, so history becomes [A,B] with no
    			// duplicate.
    			history = Basic.ArrayDelete(history, history.length - 1);
    			Page(history[history.length - 1]);
    			if(history.length > 0){
    				history = Basic.ArrayDelete(history, history.length - 1);
    			}
    		}
      	} else 
      	// Topが押された場合
      	if(v == buttonHtmlTop || v == ibuttonHome){
      		// トップに戻る
      		showDialog_Top(this);
      	} else
    	// Top(メニュー)が押された場合
		if(v == buttonMenutop){
    		// 入れ替え
    		btnLinearLayout.removeAllViews();
    		// メインレイアウトをセット（デバッグ仕様）
    		Layout_Main_Debug();

    	} else
		// 倍率(メニュー)が押された場合
		if(v == buttonZoommenu){
    		// Each menu swap clears the bar before adding the new set, since the same button
    		// objects, such as buttonMenutop, are reused across sets and cannot have two parents.
    		btnLinearLayout.removeAllViews();
    		Layout_Zoom();
    		// 倍率文字列更新
    		textviewZoom.setText("倍率："+ Basic.Float_Cut(webView.getScale(),4));
    	} else
    	// デバッグ(メニュー)が押された場合
		if(v == buttonDebugmenu){
    		// 入れ替え
    		btnLinearLayout.removeAllViews();
    		// デバッグレイアウトをセット
    		Layout_Debug();
    	} else
    	// デバッグが押された場合
		if(v == buttonDebug){
    		// デバッグの有効無効
    		showDialog_Debug(this);
     	} else
       	// ユーザーエージェントが押された場合
		if(v == buttonUserAgent){
    		String user_agent = UserAgent();
    		Basic.showDialog(this, "ユーザーエージェント確認", user_agent);
     	} else
    	// 情報(メニュー)が押された場合
		if(v == buttonInfomenu){
    		// 入れ替え
    		btnLinearLayout.removeAllViews();
    		// 情報レイアウトをセット
    		Layout_Info();
      	} else
    	// URL表示が押された場合
		if(v == buttonURL){
            Basic.showDialog(this, "URL表示", urlNow);
      	} else
    	// URL表示2が押された場合
		if(v == buttonURL2){
            Basic.showDialog(this, "URL表示", urlNow2);
       	}
	}
	
	/**
	 * Format is the default agent + "/AMBITION_UA/Android-" + carrier + "/" + APP_VER + ":" +
	 * encoded UUID; user_agent_tid, carrier and user_agent_uid must be set in onCreate first.
	 */
	public String UserAgent(){
		return user_agent_tid + "/AMBITION_UA/Android-" + carrier + "/" 
		+ APP_VER + ":" 
		+ Basic.Base64_Encode(Basic.Cipher_Encode(user_agent_uid.getBytes()));
}

	

	/**
	 * Each Layout_* method only appends to btnLinearLayout, so callers clear it first.
	 */
	public void Layout_Main_Debug(){
		
		// トップ、ズーム、情報、デバッグ
		btnLinearLayout.addView(buttonHtmlTop, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonZoommenu, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonInfomenu, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonDebugmenu, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
	}
	
	/**
	 * Called once from onCreate on the still-empty bar to add the four image buttons.
	 */
	public void Layout_Main(){

		// ズームイン、ズームアウト、戻る、ホーム
		btnLinearLayout.addView(ibuttonZoomin, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(ibuttonZoomout, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(ibuttonReturn, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(ibuttonHome, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
	}
	
	public void Layout_Zoom(){
		// ズームイン、ズームアウト、リセット、倍率、メニュートップ
		btnLinearLayout.addView(buttonZoomin, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonZoomout, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonZoomReset, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(textviewZoom, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonMenutop, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
	}
	
	public void Layout_Info(){

		// ユーザーエージェント、URL、URL2、メニュートップ
		btnLinearLayout.addView(buttonUserAgent, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonURL, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonURL2, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonMenutop, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
	}
	
	
	public void Layout_Debug(){
		
		// html、デバッグ、htmlタグ、メニュートップ
		btnLinearLayout.addView(buttonHtml, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonDebug, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonHtmlTag, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonMenutop, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
	
		// Opening the debug set also zooms the page toward the screen fit.
		Display_Size();
	}
	
    /**
     * Button-bar layout used when Menu_Flag is 0; landscape means the width is at least the
     * height.
     */
    public void Layout()
    { 
		// 現在の設定内容をクリア
		linearLayout.removeAllViews();
		// 画面の大きさを取得
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		boolean landscape;
		if(display.getWidth() < display.getHeight()){
			landscape = false;
		} else {
			landscape = true;
		}

		// ボタンレイアウト画面セット

		// 縦向き
		if(landscape == false){	
			// レイアウトの向きを指定
			btnLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // 追加
			linearLayout.addView(btnLinearLayout, new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT));
		// 横向き
		} else {		
			// In landscape the bar runs vertically and spans the full height.
			btnLinearLayout.setOrientation(LinearLayout.VERTICAL);
            // 追加
			linearLayout.addView(btnLinearLayout, new LinearLayout.LayoutParams(WRAP_CONTENT, FILL_PARENT));
		}
		
		// WEBビュー
		if(landscape == false){	
			// Index 0 puts the web view beneath the bar in the frame's drawing order.
			linearLayout.addView(webView,0, new LinearLayout.LayoutParams(WRAP_CONTENT, FILL_PARENT));
		} else {
			linearLayout.addView(webView,0, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		}

    }

    public void Layout2(){
    	// Marks web-only mode, so the menu key's next toggle selects Layout.
    	Menu_Flag = 1;
    	
		// 現在の設定内容をクリア
		linearLayout.removeAllViews();
		
		// WEBビュー

		linearLayout.addView(webView, new LinearLayout.LayoutParams(FILL_PARENT, FILL_PARENT));
    }
    
    /**
     * Rebuilds the frame for the current Menu_Flag; both paths clear the frame first.
     */
    public void Layout_Set(){
    	if(Menu_Flag == 0){
    		Layout();
    	} else {
    		Layout2();
    	}
    }

	// キーイベント（ブラウザ・バックボタン制御）
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        // バックボタン
		if(keyCode == KeyEvent.KEYCODE_BACK){

    		// ２ページ以上あるなら一つ前へ戻る
    		if(history.length > 1){
    			// Same history trace as the return button in onClick.
    			history = Basic.ArrayDelete(history, history.length - 1);
    			Page(history[history.length - 1]);
    			if(history.length > 0){
    				history = Basic.ArrayDelete(history, history.length - 1);
    			}
    		} else {
    			// アプリを終了しますか？
    			showDialog_Term(this);
    		}
		// メニューボタン
		} else if(keyCode == KeyEvent.KEYCODE_MENU){
			// 一旦フラグ切り替えてからレイアウトセット
			Menu_Flag ^= 1;
			// レイアウトを元に戻す
			Layout_Set();
		// その他のキーは標準の処理
		} else {
			// Other keys keep their default handling; back and menu fall through to return true as
			// consumed.
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * Sets the initial scale to the fitted factor as a percentage, so 1.25 becomes 125.
	 */
	public void Display_SizeInit(){
		float set = Display_Common2();
		webView.setInitialScale((int)(set*100));
	}

	/**
	 * Calls zoomIn while a further 1.25 step of the current percentage would still stay below the
	 * fit percentage from Display_Common.
	 */
	public void Display_Size(){
		// 画面サイズに合わせた倍率設定(手動)
		int set = Display_Common();
		// 拡大したときにオーバーするとダメ
		while((100f * webView.getScale()) * 1.25f < set){
			webView.zoomIn();
		}
	
	}
	/**
	 * Multiplies 1.0 by 1.25 while the next step's percentage stays below the fit. Example for a
	 * 480x800 display: the fit is 150; 125 < 150 gives 1.25; 156.25 is not below 150, so 1.25 is
	 * returned.
	 */
	public float Display_Common2(){
		// 画面サイズに合わせた倍率設定(初期のみ)

		float set = 1f;	

		int set2 = Display_Common();
		while((100f * set) * 1.25f < set2){
			set = set * 1.25f;
		}

		set = Float.parseFloat(Basic.Float_Cut(set, 4));

		return set;
	}
		
	/**
	 * Fit percentage is the shorter screen side times 100 over Html_Size, so it does not depend on
	 * orientation. Example: 480 * 100 / 320 = 150; integer division truncates.
	 */
	public int Display_Common(){

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int x = display.getWidth();
		int y = display.getHeight();
		int tmp;
		if(x < y){
			tmp = x;
		} else {
			tmp = y;
		}
		
		int tmp2 = tmp * 100 / Html_Size;
		return tmp2;
	}

	// ロード
	public void Home(String URL)
	{
		// ページ履歴クリア
		history = new String[]{};
		// Html基準サイズの初期化
		Html_Size = HTML_BASICSIZE;
		// History and Html_Size are reset before loading, because onPageFinished appends to
		// history and Display_Common divides by Html_Size.
		webView.setInitialScale(100);

		// asset情報の取り込み
		 String str = "";
	        AssetManager as = getResources().getAssets();
	        try {
	            // URL is a path inside the assets folder. Lines are joined without line breaks,
	            // and a read failure is only logged, which can leave str empty or partial.
	            InputStream is = as.open(URL);
	            if( is != null ) {
	                BufferedReader br = new BufferedReader(new InputStreamReader(is));
	                String tmp;
	                while( (tmp = br.readLine()) != null ) {
	                    str += tmp;
	                }
	                br.close();
	            }
	         } catch (IOException e) {
	            e.printStackTrace();
	         }
	         // URL置き換え
	         str = str.replace("<##URL_AUTH##>", URL_AUTH);
	         // バージョン組み込み
	         str = str.replace("<##VER_INFO##>", "");

	         // ローカル用htmlの読み込み(ベースパスをアセット属性へ)
	    	 webView.loadDataWithBaseURL(URL_ASSETS, str, "text/html", "UTF-8", null);
	    	 // Resets the debug view state and empties source for the html debug buttons.
	    	 htmlMode = 0;
	    	 zoom_flg = 0;
	    	 source = "";
	}

	@Override
	protected void onResume() {
		// Registers with the GcmHelper on every resume, passing the custom user agent; onCreate
		// must already have created _gcmHelper and set the UUID.
		super.onResume();
		// GCM への登録
		this._gcmHelper.register(
				"YOUR_GCM_SENDER_ID",
				"http://app.example/gcm/register.php",
				this.UserAgent()
		);	
	}
}
