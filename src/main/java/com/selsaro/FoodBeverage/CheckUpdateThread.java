package com.selsaro.FoodBeverage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 检查版本更新：有新版本发送2011，否则发送2012进入主页面

public class CheckUpdateThread extends Thread {
	private Handler uiHandler = null;
	private String currentVersion = null;
	private String checkUrl = null;

	public CheckUpdateThread(Handler handler, String version, String url) {
		this.uiHandler = handler;
		this.currentVersion = version;
		this.checkUrl = url;
	}

	@Override
	public void run() {
		// Any failure (no network, timeout, bad JSON, missing "version" or "url", non-numeric
		// version part) ends in the catch, so 2012 is sent and the start screen moves on.
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(checkUrl).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			InputStream is = con.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] bs = new byte[1024];
			int l;
			while ((l = is.read(bs)) != -1) {
				bos.write(bs, 0, l);
			}
			is.close();

			// 更新信息：{"version": 最新版本, "des": 更新说明, "url": 安装包地址}
			JSONObject info = new JSONObject(bos.toString("UTF-8"));
			Log.d("update info:" + info);
			// Numeric, part by part: server "1.0.10" is newer than "1.0", and "2.0" is newer than
			// "1.0.10".
			if (isNewer(info.getString("version"), currentVersion)) {
				Message msg = Message.obtain();
				msg.what = 2011;
				msg.obj = info.getString("url");
				Bundle data = new Bundle();
				data.putString("des", info.optString("des", ""));
				msg.setData(data);
				uiHandler.sendMessage(msg);
				// Returning here keeps 2012 from also being sent after 2011.
				return;
			}
		} catch (Exception e) {
			Log.d("check update exception:" + e.toString());
		}
		uiHandler.sendEmptyMessage(2012);
	}

	/**
	 * 逐段比较以点分隔的版本号
	 */
	private static boolean isNewer(String serverVersion, String version) {
		String[] s = serverVersion.trim().split("\\.");
		String[] c = version.trim().split("\\.");
		// Missing parts count as 0, so "1.0" equals "1.0.0". "10" beats "9" because parts are
		// parsed as ints, not compared as text.
		for (int i = 0; i < Math.max(s.length, c.length); i++) {
			int sv = i < s.length ? Integer.parseInt(s[i]) : 0;
			int cv = i < c.length ? Integer.parseInt(c[i]) : 0;
			if (sv != cv) {
				return sv > cv;
			}
		}
		return false;
	}
}
