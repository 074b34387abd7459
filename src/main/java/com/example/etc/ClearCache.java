/*
 * Empties the album and voice directories whose paths come from StringOperate, deleting only their
 * direct entries, then recreates the Tuier directory if it is missing.
 */
package com.example.etc;

import java.io.File;

public class ClearCache {

	public static boolean deleteFile(File file) {
		boolean flag = false;
		try{
			File[] files = file.listFiles();
			// Only direct children are removed; a non-empty subdirectory fails to delete and stops
			// the loop early.
			for (File myfile : files) {
                if(!myfile.delete()){
                	flag = false;
                	break;
                }
            }
		} catch(Exception e){
			flag = true;
		}
		return flag;
	}

	public static boolean clearCache() {
		File album = new File(StringOperate.AlbumPath);
		File voice = new File(StringOperate.VoicePath);
		if(album.exists() || voice.exists()){
			deleteFile(new File(StringOperate.AlbumPath));
			deleteFile(new File(StringOperate.VoicePath));
			File tuier = new File(StringOperate.TuierPath);
			if(!tuier.exists())
				tuier.mkdirs();
		}
		return true;
	}
}
