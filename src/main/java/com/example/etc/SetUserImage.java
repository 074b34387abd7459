package com.example.etc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the picture a crop returns into the app folder, and turns camera photos upright.
 */
public class SetUserImage {
	private String imageFileName;

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	/**
	 * Writes the bitmap of the crop result (extra "data") to TuierPath + the file name set before,
	 * as JPEG. A result without a bitmap writes nothing.
	 */
	public void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras == null) {
			return;
		}
		Bitmap photo = extras.getParcelable("data");
		if (photo == null) {
			return;
		}
		saveBitmap(photo, StringOperate.TuierPath + imageFileName);
	}

	/**
	 * Rotates the photo at path by its EXIF orientation and writes it back. A photo that is already
	 * upright, or that can't be read, stays as it is. Works off the main thread.
	 */
	public static void recovcerAngle(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degree == 0) {
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The rewritten JPEG carries no EXIF, so a second call leaves it alone.
		saveBitmap(rotated, path);
	}

	private static void saveBitmap(Bitmap bitmap, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
