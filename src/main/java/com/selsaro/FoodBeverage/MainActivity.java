package com.selsaro.FoodBeverage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.EvsaTro.SanCanPush.ThreeFoodPush;
import com.beldavio.service.ListenIncomingService;
import com.selsaro.tfoodhelper.R;

import org.json.JSONArray;
import org.json.JSONObject;

// 主页面：承载网页，接收设置、来电监听和推送的消息

public class MainActivity extends Activity {

	/**
	 * Static so other classes reach it through getHandler(). It is null before onCreate and after
	 * onDestroy, so callers must check.
	 */
	private static Handler uiHandler = null;

	/**
	 * Static so callBackJs works without an instance. It is null after onDestroy, and push content
	 * is then dropped.
	 */
	private static WebView webView = null;

	private Button listenBtn;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		initHandler();

		listenBtn = (Button) findViewById(R.id.listen_btn);
		listenBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startListen();
			}
		});
		findViewById(R.id.setting_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SettingActivity.class));
			}
		});

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Page script sees this as window.ThreeFoodPush. Only the @JavascriptInterface methods of
		// PushInterface can be called.
		webView.addJavascriptInterface(new PushInterface(new ThreeFoodPush(getApplicationContext())), "ThreeFoodPush");
		webView.setWebViewClient(new WebViewClient() {

			// 主页面加载失败时回到欢迎屏，只显示刷新按钮
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("load error:" + errorCode + " " + description);
				Intent intent = new Intent(MainActivity.this, StartActivity.class);
				intent.putExtra("ismainreset", true);
				startActivity(intent);
				finish();
			}
		});
		webView.loadUrl(getResources().getString(R.string.url_main));

		// 上次打开了来电弹屏则重新开始监听
		if (getSharedPreferences("PNCapture", MODE_PRIVATE).getString("open", "false").trim().equals("true")) {
			startListen();
		}
	}

	@Override
	protected void onDestroy() {
		// Queued messages are dropped before the field is cleared, so none is handled after the
		// activity is gone.
		uiHandler.removeCallbacksAndMessages(null);
		uiHandler = null;
		webView = null;
		super.onDestroy();
	}

	public static Handler getHandler() {
		return uiHandler;
	}

	/**
	 * 把推送的自定义内容交给网页
	 */
	public static void callBackJs(String data) {
		if (webView != null) {
			// quote makes the payload one escaped JS string literal, so quotes or newlines in it
			// cannot break the call. For example, {"order":7} is passed as "{\"order\":7}".
			webView.loadUrl("javascript:onPushMessage(" + JSONObject.quote(data) + ")");
		}
	}

	private void initHandler() {
		uiHandler = new Handler() {

			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 打开来电弹屏，wifi已连接
				case 200333:
					startListen();
					break;

				// 打开来电弹屏，wifi未连接
				case 200335:
					startListen();
					Toast.makeText(getApplicationContext(), "wifi未连接，连接wifi后来电号码才能发送到局域网", Toast.LENGTH_LONG).show();
					break;

				// 关闭来电弹屏
				case 200332:
					saveOpenState("false");
					stopService(new Intent(MainActivity.this, ListenIncomingService.class));
					break;

				// 来电监听出错
				case 200334:
				case 200336:
					Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
					break;

				// 监听线程启动，禁用开始监听按钮
				case 200342:
					listenBtn.setEnabled(false);
					break;

				// 监听线程结束，启用开始监听按钮
				case 200341:
					listenBtn.setEnabled(true);
					break;
				default:
					break;
				}
			}
		};
	}

	private void startListen() {
		// Saved before the service starts, so the next onCreate resumes listening.
		saveOpenState("true");
		startService(new Intent(MainActivity.this, ListenIncomingService.class));
	}

	private void saveOpenState(String open) {
		// commit() writes synchronously, so the state is stored before the service is started or
		// stopped.
		getSharedPreferences("PNCapture", MODE_PRIVATE).edit().putString("open", open).commit();
	}

	/**
	 * "[]" gives an empty array. Any parse failure returns null, which is passed on to
	 * ThreeFoodPush as is.
	 */
	private static String[] toTopics(String topicsJson) {
		try {
			JSONArray array = new JSONArray(topicsJson);
			String[] topics = new String[array.length()];
			for (int i = 0; i < topics.length; i++) {
				topics[i] = array.getString(i);
			}
			return topics;
		} catch (Exception e) {
			Log.d("topics error:" + e.toString());
			return null;
		}
	}

	/**
	 * 网页调用的订阅接口
	 */
	private static class PushInterface {
		private ThreeFoodPush push;

		PushInterface(ThreeFoodPush push) {
			this.push = push;
		}

		@JavascriptInterface
		public void subscribeTopics(String topicsJson, boolean isAddSub) {
			push.subscribeTopics(toTopics(topicsJson), isAddSub);
		}

		@JavascriptInterface
		public void unsubscribeTopics(String topicsJson) {
			push.unsubscribeTopics(toTopics(topicsJson));
		}

		@JavascriptInterface
		public void startPush() {
			push.startPush();
		}
	}
}
