/*
 * Static helpers for the app: network checks through the system ConnectivityManager, an HTTP GET
 * that returns the body as UTF-8 text, an MD5 hex digest of a string, and PNG encoding of a bitmap
 * drawable.
 */
package lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Utils {
	/**
	 * 当前是否有已连接的网络
	 */
	public static boolean IsNetworkAvailable(Context context) {
		NetworkInfo info = GetActiveNetworkInfo(context);
		// No active network counts as unavailable, which is how the tests take the app offline.
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络是否为WiFi
	 */
	public static boolean IsWifiNetwork(Context context) {
		NetworkInfo info = GetActiveNetworkInfo(context);
		// Checks only the network's type, not whether it is connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo GetActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null both when the service is missing and when no network is active, so callers
		// need only one null check.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/**
	 * GET请求，以UTF-8返回内容；请求失败时抛出异常
	 */
	public static String GetStringByUrl(String url) throws IOException {
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		int status = response.getStatusLine().getStatusCode();
		// Any status other than 200 fails. A 404 or a 500, for example, becomes an IOException
		// that names the status and the URL.
		if (status != 200) {
			throw new IOException("HTTP " + status + "：" + url);
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/**
	 * 文本的MD5（十六进制小写）
	 */
	public static String toMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder md5 = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into 0..255 before formatting: byte -1
				// gives 255, written ff, and byte 10 is written 0a. Sixteen digest bytes therefore
				// always make 32 characters.
				md5.append(String.format("%02x", b & 0xff));
			}
			return md5.toString();
		} catch (Exception ex) {
			// Checked exceptions from the digest lookup or the encoding are rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 图片转为PNG字节，图片为空时返回null
	 */
	public static byte[] DrawableToBytes(Drawable drawable) {
		if (drawable == null)
			return null;
		// The drawable must be a BitmapDrawable, or this cast throws ClassCastException.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		return output.toByteArray();
	}
}
