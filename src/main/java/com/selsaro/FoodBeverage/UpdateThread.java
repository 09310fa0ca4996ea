/*
 * Downloads the file at a URL into a directory on a background thread and reports to a UI handler.
 * While reading it posts 2014 with percentages, then a final 2014 with 100, then 2008 with the
 * saved path on success or 2009 on any exception. If the reported size exceeds free external
 * space, it posts only 2010 and stops.
 */
package com.selsaro.FoodBeverage;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateThread extends Thread {
	private Handler uiHandler = null;
	private String downloadUrl = null;
	private String downloadSavePathSegment = null;

	public UpdateThread(Handler handler, String url, String savePathSegment) {
		this.uiHandler = handler;
		this.downloadUrl = url;
		this.downloadSavePathSegment = savePathSegment;
	}

	@Override
	public void run() {
		/// 下载更新文件
		downloadUpdate();
	}

	/**
	 * 升级下载线程
	 */
	private void downloadUpdate() {
		boolean result = true;
		String fileFullPath = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			URL url = new URL(downloadUrl);
			URLConnection con = url.openConnection();
			int length = con.getContentLength();
			// A size of -1 means no length was reported; the space check and all percentage
			// messages are then skipped.
			if (length != -1) {
				Log.d("down file size:" + length);
				/// 当前sd卡可用空间小于需要下载的文件大小
				if (FileUtils.getSDFreeSize() < length) {
					uiHandler.sendEmptyMessage(2010);
					return;
				}
			}
			float readed = 0;
			String filepath = con.getURL().getFile();
			// The name comes from the last segment of the URL path, is percent-decoded, and
			// File.getName keeps only its final component. For example, /a/b/app%2F..%2Fx.apk
			// decodes to app/../x.apk and yields x.apk.
			String fileName = filepath.substring(filepath.lastIndexOf("/") + 1);
			fileName = new File(Uri.decode(fileName)).getName();
			// Empty, "." or ".." would name a directory rather than a file, so they are rejected
			// and end on the 2009 path.
			if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
				throw new IOException("invalid download file name");
			}

			Log.d("real url:" + con.getURL());
			Log.d("download file name:" + fileName);

			fileFullPath = FileUtils.getSaveFileFullPath(this.downloadSavePathSegment, fileName);
			Log.d("download fiel full path:" + fileFullPath);
			is = con.getInputStream();

			int l;

			byte[] bs = new byte[1024];
			os = new FileOutputStream(fileFullPath);
			while ((l = is.read(bs)) != -1) {
				os.write(bs, 0, l);
				readed += l;
				if (length != -1) {
					// readed is a float, so the division is not truncated to zero; 512 of 2048
					// bytes gives 25. A result of 0 percent is not sent.
					int temp = (int) (((readed / length) * 100));
					if (temp > 0) {
						Message msg = Message.obtain();
						msg.what = 2014;
						msg.arg1 = temp;
						uiHandler.sendMessage(msg);

					}
				}

			}
			os.close();
			is.close();
		} catch (Exception e) {
			result = false;
			Log.d("download exception:" + e.toString());
			try {
				if (os != null) os.close();
				if (is != null) is.close();
			} catch (IOException ignored) {
			}
		}
		Log.d("downLoadResource:" + result);

		// 确保关闭进度条
		Message msg = Message.obtain();
		msg.what = 2014;
		msg.arg1 = 100;
		uiHandler.sendMessage(msg);

		// 下载成功，发送信息给UI线程进行安装
		if (result) {

			Message message = Message.obtain();
			message.what = 2008;
			// On success fileFullPath is always set, since it is assigned before the stream opens.
			message.obj = fileFullPath;
			uiHandler.sendMessage(message);
			Log.d("download update success");
		}
		// 下载失败则通知UI通过浏览器下载
		else {
			uiHandler.sendEmptyMessage(2009);
			Log.d("download update fail");
		}

	}

}
