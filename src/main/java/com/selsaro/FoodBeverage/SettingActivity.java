/*
 * Screen that switches a feature on or off with two radio buttons, starting from the "open" value
 * in the "PNCapture" preferences. Picking open checks the phone-state permission on Android 6.0
 * and later and asks for it if missing. When the permission is held, it posts 200333 or 200335 to
 * MainActivity's handler depending on Wi-Fi; picking close posts 200332. Each path finishes the
 * screen. onPause also finishes it unless a permission request is pending, so
 * isRequestingPermission is set before requesting and cleared in the result callback.
 */
package com.selsaro.FoodBeverage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;

import com.selsaro.tfoodhelper.R;

public class SettingActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private RadioButton openRadio = null;
	private RadioButton closeRadio = null;

	// Manifest.permission.READ_PHONE_STATE
	private static final int mReadPhoneRequestCode = 2;

	// 权限请求对话框显示时本页面暂停，不能结束
	private boolean isRequestingPermission = false;

	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 2 is handled. On grant the open message is sent. On denial one of two
		// dialogs appears: toggle close then open while the system can still ask again, or grant
		// the permission in system settings once it cannot.
		switch (requestCode) {
			case mReadPhoneRequestCode:
				// Cleared first so that onPause finishes this screen again after the permission
				// dialog is gone.
				isRequestingPermission = false;
				// Empty result arrays fall to the denial branch.
				if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendOpenMsg();
					Log.d("request granted");
				} else {
					// True when the user denied but the request can still be shown again; false
					// otherwise, which leads to the settings hint.
					boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
					if (shouldShow) {
						new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
								.setTitle("提示")
								.setMessage("使用来电弹屏功能需要 读取手机状态和身份 权限，您已拒绝此权限请求，如果要使用来电弹屏功能，请点击关闭然后点击打开，接着同意读取手机状态和身份的权限请求")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.setOnCancelListener(new OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
									}
								}).show();
					} else {
						new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
								.setTitle("提示")
								.setMessage("您已拒绝 读取手机状态和身份 的权限请求，如果要使用来电弹屏功能，请您在系统的设置中找到该应用，然后给该应用授予 读取手机状态和身份 权限。原因：来电弹屏需要这个权限")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.setOnCancelListener(new OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
									}
								}).show();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);

		openRadio = (RadioButton) findViewById(R.id.radio1);
		closeRadio = (RadioButton) findViewById(R.id.radio2);

		// A missing key reads as "false", so close is checked by default; only the exact string
		// "true" after trimming selects open.
		SharedPreferences settings = getSharedPreferences("PNCapture", MODE_PRIVATE);
		String isopen = settings.getString("open", "false").trim();
		if (isopen.equals("true")) {
			// The saved state is restored before the listeners are attached below, so restoring it
			// does not send any message.
			openRadio.setChecked(true);
		} else {
			closeRadio.setChecked(true);
		}

		openRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d1("openRadio:" + String.valueOf(isChecked));
				// Only the newly checked button acts; the callback with false for the button being
				// unchecked is ignored.
				if (isChecked) {
					// Below Android 6.0 the open message is sent without a runtime permission
					// check.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
						sendOpenMsg();
					} else {
						// 在Android 6.0上增加读取手机状态权限
						int res = ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.READ_PHONE_STATE);
						if (res != PackageManager.PERMISSION_GRANTED) {
							// 没有权限
							isRequestingPermission = true;
							// The flag is set before the request because the system dialog pauses
							// this screen; the outcome arrives in onRequestPermissionsResult with
							// code 2.
							ActivityCompat.requestPermissions(SettingActivity.this, new String[] {
									Manifest.permission.READ_PHONE_STATE
							},
									mReadPhoneRequestCode);
							Log.d("read phone denied");
						} else {
							// 有权限
							sendOpenMsg();
						}
					}
				}
			}
		});

		closeRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d1("closeRadio:" + String.valueOf(isChecked));
				if (isChecked) {
					// A null handler skips the message, and the screen still finishes.
					Handler uiHandler = MainActivity.getHandler();
					if (uiHandler != null)
						uiHandler.sendEmptyMessage(200332);
					finish();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen for any reason other than a permission request closes it.
		if (!isRequestingPermission)
			finish();
	}

	/**
	 * Posts 200333 when Wi-Fi is available and 200335 otherwise, then finishes. It is reached from
	 * the open button or from a granted permission.
	 */
	private void sendOpenMsg() {
		// 根据wifi连接状态不同发送不同消息同步状态
		Log.d("send open msg");
		Handler uiHandler = MainActivity.getHandler();
		if (isConnectWifi()) {
			if (uiHandler != null)
				uiHandler.sendEmptyMessage(200333);
		} else {
			if (uiHandler != null)
				uiHandler.sendEmptyMessage(200335);
		}
		finish();
	}

	private boolean isConnectWifi() {
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWiFiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWiFiNetworkInfo != null) {
			// isAvailable tells whether a Wi-Fi connection is possible, not whether one is active;
			// null info yields false.
			result = mWiFiNetworkInfo.isAvailable();
		}

		return result;
	}
}
