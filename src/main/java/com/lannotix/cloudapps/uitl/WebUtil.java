/*
 * Maps the error codes put into CloudJsonObject.JsonError to user messages. It also downloads a
 * file with the session cookie on a worker thread, saves it under the app's download folder, and
 * opens it with a matching app on the UI thread.
 */
package com.lannotix.cloudapps.uitl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebUtil {

	// CloudJsonObject.JsonError 的错误信息（文字原样放进 JSON：不能含引号）
	public static String getErrorString(Integer code) {
		// Codes 502, 503 and 504 come from CloudUtil's Error and Reply; any other code, for
		// example 418, gives the unknown-error text followed by that number.
		switch (code) {
		case 501:
			return "服务器返回的数据格式不正确";
		case 502:
			return "无法连接服务器，请检查网络和服务器设置";
		case 503:
			return "服务器响应错误";
		case 504:
			return "连接服务器超时";
		default:
			return "未知错误" + code;
		}
	}

	// 带会话下载文件到 <BaseDir>download/，然后打开它
	public static void DownloadFile(final Activity ctx, final String url) {
		Toast.makeText(ctx, "正在下载...", Toast.LENGTH_SHORT).show();
		new Thread() {
			public void run() {
				// The name comes from the filename query parameter, or else from the last path
				// segment; getName below drops any directories, so "a/b.pdf" is saved as "b.pdf".
				String name = Uri.parse(url).getQueryParameter("filename");
				// 只取文件名，文件留在下载目录里
				final File file = new File(SystemUtil.BaseDir() + "download/",
						new File(name != null ? name : Uri.parse(url).getLastPathSegment()).getName());
				boolean saved = false;
				try {
					// A non-200 reply gives null data, which leaves saved false and shows the
					// failure toast.
					byte[] data = CloudUtil.Read(ctx, CloudUtil.Open(ctx, url));
					if (data != null) {
						file.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file);
						try {
							out.write(data);
						} finally {
							out.close();
						}
						saved = true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				final boolean done = saved;
				ctx.runOnUiThread(new Runnable() {
					public void run() {
						if (!done) {
							Toast.makeText(ctx, "下载失败", Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(ctx, "文件已保存到" + file.getPath(), Toast.LENGTH_LONG).show();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The MIME type is looked up from the file extension; an unknown extension
						// gives a null type.
						intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton()
								.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
						try {
							ctx.startActivity(intent);
						} catch (RuntimeException e) {
							// 没有能打开这类文件的应用：文件仍保存着
						}
					}
				});
			}
		}.start();
	}
}
