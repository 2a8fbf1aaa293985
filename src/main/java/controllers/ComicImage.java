/*
 * Fetches paged lists of comic image entries from a remote JSON endpoint, either unfiltered or
 * filtered by a category name. Both public entry points build a query URL and pass it to
 * GetImagesByUrl. That method downloads the body, writes it to a cache file keyed by the MD5 of
 * the URL, and falls back to that cached copy when the request fails. Fresh and cached text then
 * go through the same parsing step.
 */
package controllers;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import lib.Utils;

import models.ComicImageInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ComicImage {
    /**
     * Base directory on external storage; the list cache lives in its Cache subfolder.
     */
    private static String rootpath = Environment.getExternalStorageDirectory() + "/BrasaVel/Comic/";

	/**
	 * 分页获取所有漫画图片
	 * 
	 * @param pageIndex
	 * @return
	 */
    public static List<ComicImageInfo> GetAllImages( int pageIndex) {
    	String _url ="http://books.example/android/v5_0/comiclist_json.ashx?page="+pageIndex;
    	return GetImagesByUrl(_url);
    }
    
	/**
	 * 按分类分页获取漫画图片
	 * 
	 * @param typeName
	 * @param pageIndex
	 * @return
	 */
    public static List<ComicImageInfo> GetImagesByType( String typeName, int pageIndex) {
    	// An empty type name falls back to a fixed default category; a null one throws before any
    	// request is made.
    	if(typeName.equals("")) typeName = "暴走漫画" ;
    	String _url ="http://books.example/android/v5_0/comiclist_json.ashx?type="+URLEncoder.encode(typeName)+"&page="+pageIndex;
    	return GetImagesByUrl(_url);
    }
    
    private static List<ComicImageInfo> GetImagesByUrl(String url){
		String savedir = rootpath + "/Cache/" ;
		File dir = new File(savedir);
		if(!dir.exists()){
			dir.mkdirs();
		}
		
		// One cache file per distinct URL, so the same type and page always map to the same file
		// and a later offline call reads the last successful response.
		File file = new File( savedir + "/" + Utils.toMd5(url) + ".list");
		String retSrc = "" ;
		try {
			HttpGet request = new HttpGet(url);
			Log.i("HttpClient", "请求地址：" + url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse = client.execute(request);
			// 服务器出错时不覆盖缓存，改读本地缓存
			if (httpResponse.getStatusLine().getStatusCode() != 200)
				throw new IOException("HTTP " + httpResponse.getStatusLine().getStatusCode() + "：" + url);
			
                // 获得响应信息
                retSrc = EntityUtils.toString(httpResponse.getEntity());
                if(!file.exists()) file.createNewFile() ;
                FileOutputStream output = new FileOutputStream(file);
                output.write(retSrc.getBytes());      //将String字符串以字节流的形式写入到输出流中
                output.close();
			}
		catch (Exception e) {
			// 网络请求失败时读取本地缓存
			try {
				// With no network and no cache there is nothing to parse, so the result is null
				// rather than an empty list.
				if(!file.exists()) return null ;
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line = "";
				String alldata = "";
				while ((line = reader.readLine()) != null) {
					// Lines are joined without their breaks, which JSON parsing tolerates because
					// whitespace between tokens is optional.
					alldata += line;
				}
				reader.close();
				retSrc = alldata;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		try{
			List<ComicImageInfo> list = new ArrayList<ComicImageInfo>();
			// A parse error, a missing items array, or any item lacking one of the six fields ends
			// in the catch below and makes the whole page null.
			JSONObject result = new JSONObject(retSrc);
			JSONArray _items = result.getJSONArray("items");
			for (int i = 0, j = _items.length(); i < j; i++) {
				JSONObject item = (JSONObject)_items.opt(i);
				if(item==null) continue ;
				ComicImageInfo info = new ComicImageInfo();
				info.ImageID = item.getString("ImageID");
				info.Title = item.getString("Title");
				info.Width = item.getInt("Width");
				info.Height = item.getInt("Height");
				info.CoverPic = item.getString("CoverPic");
				info.Image = item.getString("Image");
				
				list.add(info);
			}
			
			return list;
		} catch (Exception ex) {
			Log.e("GetData", ex.getMessage());
			ex.printStackTrace();
			return null;
		}
    }

}
