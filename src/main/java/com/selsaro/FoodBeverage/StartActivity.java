/*
 * Splash screen that shows the app version and, when the network is up, starts CheckUpdateThread.
 * All background results return as messages to updateHandler on the UI thread. 2012 opens
 * MainActivity, 2011 brings a download URL and a description and offers an upgrade, 2014 moves the
 * download progress bar, 2008 hands the downloaded package to the installer, and 2009 or 2010 open
 * the URL in a browser. Without a network, or when started with the ismainreset extra, it shows a
 * refresh button that retries the check.
 */
package com.selsaro.FoodBeverage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaro.tfoodhelper.R;

import java.io.File;

public class StartActivity extends Activity {

	private Button btn;
	private TextView mTextView, versionName;

	private Handler updateHandler;

	private long exitTime = 0; /// 退出应用使用

	private ProgressDialog progressDialog = null;

	private String mUpdateDownloadUrl = null;

	/**
	 * True when started with the ismainreset extra: the first check then only shows the refresh
	 * button. Tapping refresh clears it so later checks run normally.
	 */
	private boolean isMainReset = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_start);
		isMainReset = getIntent().getBooleanExtra("ismainreset", false);
		initView();
		// The handler must exist before checkNetWork, which passes it to the update thread or
		// posts to it at once.
		initHandler();
		// 判断当前是否联网
		checkNetWork();
	}

	@Override
	protected void onDestroy() {
		// Drops messages still queued from the background threads so they do not act on a
		// destroyed screen.
		updateHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 退出
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// A first press, or one more than 2000 ms after the last, only shows a toast and
			// records the time. For example, presses at t and t+1500 ms finish the screen, while
			// presses at t and t+2500 ms only toast twice.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				return true;// 停止传递消息
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void createProgressDialog() {
		int dialogStyle = AlertDialog.THEME_HOLO_LIGHT;

		progressDialog = new ProgressDialog(StartActivity.this, dialogStyle);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("app升级下载");
		progressDialog.setProgress(-progressDialog.getProgress());
		// Back and outside touches cannot close it, so it stays until a 2014 message reaches 100.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIcon(R.drawable.ic_lanch);
		progressDialog.setMessage("下载中，请稍后...");
		progressDialog.show();
	}

	private void initView() {
		btn = (Button) findViewById(R.id.flush_btn);
		mTextView = (TextView) findViewById(R.id.error_textview);
		versionName = (TextView) findViewById(R.id.servison_tv);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				isMainReset = false;
				checkNetWork();
			}
		});

		String version = getVersionName();
		versionName.setText("版本V" + version);// 设置欢迎屏的版本
	}

	/**
	 * 检查当前是否联网 
	 * 联网则检查版本更新完成后进入主页面 
	 * 否则显示刷新按钮
	 */
	private boolean checkNetWork() {
		// Returns true only on the branch that starts CheckUpdateThread or posts 2012; both
		// callers ignore the result.
		boolean result = false;
		// 由主页面重置进入时只显示刷新按钮，不做其他动作
		if (isMainReset) {
			btn.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.VISIBLE);
		} else {
			// 当前没有网络时就显示刷新按钮
			if (HttpGetUtils.isOpenNetwork(getApplicationContext()) == false) {
				btn.setVisibility(View.VISIBLE);
				mTextView.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.GONE);
				mTextView.setVisibility(View.GONE);
				// 检查更新
				String version = getVersionName();
				if (version != null) {
					CheckUpdateThread checkUpdate = new CheckUpdateThread(updateHandler, version, getResources()
							.getString(R.string.url_updata));
					checkUpdate.start();
				} else {
					// Without a version name the update check is skipped, and 2012 opens
					// MainActivity directly.
					updateHandler.sendEmptyMessage(2012);
				}
				result = true;
			}
		}
		return result;
	}

	private void initHandler() {
		updateHandler = new Handler() {

			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 进入主页面
				case 2012:

					launchMainActivity();
					break;

				case 2011:
					Bundle bundle = msg.getData();
					// The URL is kept for both the download thread and the browser fallback.
					mUpdateDownloadUrl = (String) msg.obj;

					showUpdateHint(bundle.getString("des"));

					break;

				// 下载完成
				case 2008:
					String fileFullPath = (String) msg.obj;
					// A null path goes straight to MainActivity; otherwise the file is opened with
					// the package-archive MIME type and this screen closes.
					if (fileFullPath != null) {
						try {
							File file = new File(fileFullPath);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							startActivity(intent);
							finish();
						} catch (Exception e) {
							Log.d1(e.toString());
						}
					} else {
						launchMainActivity();
					}

					break;

				// 自动下载失败
				case 2009:
					// 2009, a failed download, falls through to the 2010 branch, so both open the
					// download URL in a browser.
					;
				case 2010:
					softUpdateByBroswer();
					break;

				case 2014:
					if (progressDialog != null) {
						progressDialog.setProgress(msg.arg1);

						// UpdateThread sends 100 at the end whatever the outcome, which dismisses
						// the dialog here.
						if (progressDialog.getProgress() >= 100) {
							progressDialog.dismiss();
						}
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void launchMainActivity() {
		Intent intent = new Intent(StartActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 启动下载线程程序，判断SD卡是否存在，保证软件运行正常
	 */
	private void appUpdate() {
		try {
			// Storage that is not mounted, or any exception while starting the download, falls
			// back to the browser.
			if (!isCanUseSD()) {
				// 没有sdcard则直接打开浏览器下载
				softUpdateByBroswer();
			} else {
				// 启动下载线程
				startDownloadThread();
			}
		} catch (Exception e) {
			// 失败则通过浏览器下载
			softUpdateByBroswer();
		}
	}

	/**
	 * 启动下载更新线程
	 */
	private void startDownloadThread() {
		// sdcard存在
		String saveFileFullPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/tfhelper";

		// 启动用于下载的线程
		UpdateThread updateThread = new UpdateThread(updateHandler, mUpdateDownloadUrl, saveFileFullPath);
		// The dialog is created right after start. Progress messages run on this UI thread only
		// after the current task returns, so progressDialog is set before any 2014 is handled.
		updateThread.start();

		createProgressDialog();
	}

	/**
	 * 新版本提示对话框
	 * 
	 * @param description
	 *            新版本升级说明
	 */
	@SuppressLint("NewApi")
	private void showUpdateHint(String description) {
		String hintContent = new String();
		// An empty description gives a generic hint; otherwise it is shown under a heading line.
		if (description.equals("")) {
			hintContent = "检测到新版本";
		} else {
			hintContent = "更新内容如下：\n" + description;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

		builder.setTitle("检测到新版本");
		builder.setMessage(hintContent);
		builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				appUpdate();
				dialog.dismiss();
			}
		});

		// Cancel and dismissing the dialog both open MainActivity and close this screen, skipping
		// the update.
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// 点击取消后进入主页面
				Intent intent = new Intent(StartActivity.this, MainActivity.class);
				startActivity(intent);
				arg0.dismiss();
				finish();

			}
		});

		// 对话框被取消时进入主页面
		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
				Intent intent = new Intent(StartActivity.this, MainActivity.class);
				startActivity(intent);
				dialog.dismiss();
				finish();
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * 通过浏览器方式升级
	 */
	private void softUpdateByBroswer() {
		// Opens the same URL the download thread uses, then closes this screen.
		Uri uri = Uri.parse(mUpdateDownloadUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		finish();
	}

	/**
	 * 判断SD卡是否可用
	 * 
	 * @return true : 可用<br>
	 *         false : 不可用
	 * */
	private boolean isCanUseSD() {
		// Only the MEDIA_MOUNTED state counts as usable; read-only or removed storage does not.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? true : false;
	}

	/**
	 * 获取当前客户端版本信息
	 * 
	 * @return 当前应用的版本名称
	 */
	private String getVersionName() {
		String version = null;
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			// A failed lookup returns null, which makes checkNetWork skip the update check.
			return null;
		}
		return version;

	}
}
