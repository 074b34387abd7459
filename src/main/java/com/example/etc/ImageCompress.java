/*
 * Re-encodes an image file as a JPEG at quality 50 into a destination path. For BIG the image is
 * decoded with an integer sample size; for SMALL it becomes a 200x200 thumbnail. getimage first
 * reads only the bounds, then decodes, writes the file and recycles both bitmaps. It returns false
 * for an unknown size or a write failure.
 */
package com.example.etc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompress {
	public static final int BIG = 1;
	public static final int SMALL = 2;
	private static Bitmap bitmap;
	private static Bitmap result;

	public static boolean getimage(String srcPath, String desPath, int size) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		File descFile = new File(desPath);
		newOpts.inJustDecodeBounds = true;// 只读取图片尺寸不把图片读到内存中
		// The destination is created beforehand; a creation failure is only logged.
		if (!descFile.exists()){
			try {
				descFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try{
			bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bitmap为null
			result = bitmap;
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		
		// 缩放比
		int rate = 1;
		int srcWidth = newOpts.outWidth; // 图片的宽度
		int srcHeight = newOpts.outHeight; // 图片的高度
		newOpts.inJustDecodeBounds = false;

		switch (size) {
		case BIG:
			float desWidth = 720f;
			float desHeight = 1280f;
			// e.g. a 3000x2000 landscape image gives (int)(3000/720) = 4; a square image matches
			// neither branch and keeps a rate of 1.
			if (srcWidth > srcHeight && srcWidth > desWidth) {
				rate = (int) (newOpts.outWidth / desWidth);
			} else if (srcWidth < srcHeight && srcHeight > desHeight) {
				rate = (int) (newOpts.outHeight / desHeight);
			}
			if (rate <= 0)
				rate = 1;
			newOpts.inSampleSize = rate;
			result = BitmapFactory.decodeFile(srcPath, newOpts);
			break;
		case SMALL:
			newOpts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
			// extractThumbnail scales and center-crops the image to exactly 200x200.
			result = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
			break;
		default:
			return false;
		}

		try {
			FileOutputStream out = new FileOutputStream(descFile);
			try {
				result.compress(Bitmap.CompressFormat.JPEG, 50, out);
				out.flush();
			} finally {
				out.close();
			}

			if (bitmap != null) 
				if (!bitmap.isRecycled()){
					bitmap.recycle();
					bitmap = null;
				}
			if (result != null) 
				if (!result.isRecycled()){
			    	result.recycle();
			        result = null;
				}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
