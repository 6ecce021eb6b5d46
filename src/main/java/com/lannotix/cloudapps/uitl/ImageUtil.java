/*
 * Reads a photo's EXIF orientation and returns the clockwise rotation, 0, 90, 180 or 270, needed
 * to show it upright.
 */
package com.lannotix.cloudapps.uitl;

import android.media.ExifInterface;

import java.io.IOException;

public class ImageUtil {
	
	// 读取照片的旋转角度
	public static int ReadImageDegree(String path)
	{
		int degree = 0;
		try{
			ExifInterface exif = new ExifInterface(path);
			// A missing tag counts as normal. Mirrored and other orientations, and any read error,
			// also give 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
				degree = 90;
			}else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
				degree = 180;
			}else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
				degree = 270;
			}
		}
		catch(IOException ex){
			ex.printStackTrace();
		}
		return degree;
	}
}
