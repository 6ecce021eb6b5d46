/*
 * Small file helpers: UTF-8 text is appended, overwritten or read whole, and a Uri returned by a
 * file picker is turned into a filesystem path. The path lookup checks document Uris first
 * (external storage and media providers), then the plain content and file schemes, and queries the
 * content resolver for the _data column where a provider is involved.
 */
package com.lannotix.cloudapps.uitl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	
	// 追加文本到文件末尾
	public static void AppendFile(String filename, String text) throws IOException
	{
		File file = new File(filename);
		// Missing parent folders are created so that writing into a new folder succeeds.
		file.getParentFile().mkdirs();
		// true opens the file in append mode.
		OutputStream out = new FileOutputStream(file, true);
		try{
			out.write(text.getBytes("UTF-8"));
		}
		finally{
			out.close();
		}
	}
	
	// 读取文本文件，文件不存在时返回空串
	public static String ReadFromTextFile(String filename)
	{
		// Any IOException, not only a missing file, returns "", so an empty file and a failed read
		// look the same.
		try{
			InputStream in = new FileInputStream(filename);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			try{
				while((n = in.read(buffer)) > 0){
					out.write(buffer, 0, n);
				}
			}
			finally{
				in.close();
			}
			return out.toString("UTF-8");
		}
		catch(IOException ex){
			return "";
		}
	}
	
	// 写入文本文件(覆盖)
	public static void SaveToTextFile(String filename, String text)
	{
		// Failures are printed, not thrown, so callers cannot detect them.
		try{
			File file = new File(filename);
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try{
				out.write(text.getBytes("UTF-8"));
			}
			finally{
				out.close();
			}
		}
		catch(IOException ex){
			ex.printStackTrace();
		}
	}
	
	// 选择文件返回的Uri转为文件绝对路径
	public static String getPath(Context ctx, Uri uri)
	{
		if(DocumentsContract.isDocumentUri(ctx, uri)){
			// Document ids look like "primary:DCIM/a.jpg" or "image:42"; split[1] is the part
			// after the colon.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if("com.android.externalstorage.documents".equals(uri.getAuthority())){
				// For "primary:DCIM/a.jpg" this gives the external storage root plus
				// "/DCIM/a.jpg".
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}else if("com.android.providers.media.documents".equals(uri.getAuthority())){
				// Looks up the row whose _ID equals the number after the colon, for example 42.
				return getDataColumn(ctx, MediaStore.Files.getContentUri("external"),
						MediaStore.MediaColumns._ID + "=?", new String[]{ split[1] });
			}
		}else if("content".equalsIgnoreCase(uri.getScheme())){
			return getDataColumn(ctx, uri, null, null);
		}else if("file".equalsIgnoreCase(uri.getScheme())){
			return uri.getPath();
		}
		// Other document providers and other schemes give null.
		return null;
	}
	
	/**
	 * Returns the _data value of the first row, or null when the query gives no cursor or no rows;
	 * the cursor is closed whenever one was returned.
	 */
	private static String getDataColumn(Context ctx, Uri uri, String selection, String[] args)
	{
		String path = null;
		Cursor cursor = ctx.getContentResolver().query(uri,
				new String[]{ MediaStore.MediaColumns.DATA }, selection, args, null);
		if(cursor != null){
			if(cursor.moveToFirst())
				path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}
}
