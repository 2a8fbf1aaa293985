/*
 * Reads and writes files under a BrasaVel folder on external storage. File names are appended
 * directly to that root, so callers pass paths such as /Cache/name.list. Errors are logged and
 * swallowed instead of thrown: Save reports nothing back, and GetString and GetDrawable return
 * null when a file is missing or unreadable.
 */
package lib;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class ExternalStorage
{
	private static String rootpath = Environment.getExternalStorageDirectory() + "/BrasaVel/";

	private static void mkRootpath(){
		try{
			File file=new File(rootpath);
			if(!file.exists())
			{
				file.mkdirs();
			}
			
			// A .nomedia file tells the Android media scanner to skip this folder, so cached page
			// images stay out of galleries.
			File nomediaFile = new File(file,".nomedia");
			if(!nomediaFile.exists())
			{
				nomediaFile.createNewFile();
			}
		}catch(Exception ex){
			Log.e("create nomedia file","create nomedia file error:"+ex.getMessage());
		}
	}
	
	public static void Save(String fileName, byte[] fileData)
	{
		try
		{
			mkRootpath();
			File file = new File(rootpath + fileName);
			File fileFolder =file.getParentFile();
			// Folders below the root are created first; the target file is then overwritten in
			// full.
			if(!fileFolder.exists())
			{
				fileFolder.mkdirs();
			}
			file.createNewFile();
			FileOutputStream fileStream = new FileOutputStream(file);
			fileStream.write(fileData);
			fileStream.close();			
		}
		catch(Exception ex)
		{
			Log.e("ExternalStorage.Save", "保存资源文件 出错:" + ex.getMessage());
		}
	}
	
	public static void Save(String fileName,File sourcefile)
	{
		try{
			FileInputStream fis=new FileInputStream(sourcefile);
			// The buffer is sized from available(), which for a local file is its remaining
			// length; a zero result skips the copy and writes nothing.
			if(fis.available()!=0)
			{
				byte [] buffer=new byte[fis.available()];
				while(fis.read(buffer)!=-1){
					
				}
				Save(fileName,buffer);
			}
			fis.close();
		}
		catch(Exception ex)
		{
			Log.e("ExternalStorage.Save", "复制资源文件 出错:" + ex.getMessage());
		}
	}
	
	public static File GetFile(String fileName)
	{
		File file=null;
		try{
			file = new File(rootpath + fileName);
		}
		catch(Exception ex)
		{
			Log.e("ExternalStorage.GetFile",ex.getMessage());
		}
		return file;
	}
	
	public static String  GetString(String fileName){
		File file = GetFile(fileName);
		if(!file.exists())
		{
			return null;
		}
		try{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String resultStr = "";
			String tmpStr = null;
			// readLine drops line breaks, so lines are joined with no separator: a file holding a,
			// newline, b reads back as ab.
			while((tmpStr=reader.readLine())!=null)
			{
				resultStr+=tmpStr;
			}
			reader.close();
			return resultStr;
		}catch(IOException ioex)
		{
			ioex.printStackTrace();
		}
		return null;
	}

	public static Drawable GetDrawable(String fileName)
	{
		Drawable drawable = null;
		try
		{
			File file = new File(rootpath + fileName);
			if (file.exists())
			{
				drawable = Drawable.createFromPath(file.getPath());
			} 
		} catch (Exception ex)
		{
			Log.e("ExternalStorage.GetDrawable",ex.getMessage());
		}
		return drawable;
	}
}
