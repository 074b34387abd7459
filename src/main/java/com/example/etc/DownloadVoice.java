/*
 * Plays a list item's voice clip, downloading it first when there is no local copy. download maps
 * the item's voice path to a file under VoicePath and either starts playback at once or fetches
 * the clip over HTTP. While loading, it writes percent progress into the item and refreshes the
 * adapter. Success and failure both reset progress to "0" and call mediaStart, passing true on
 * success and false on failure.
 */
package com.example.etc;

import android.os.Environment;

import com.example.adapter.HomeAdapter;
import com.example.item.HomeItem;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;

public class DownloadVoice {
	public static String VoicePath = Environment.getExternalStorageDirectory()
			+ "/Tuier/Voice/";
	private HomeAdapter adapter;
	private ArrayList<HomeItem> list;
	/**
	 * mkdir creates only the last directory level, so the parent directory must already exist.
	 */
	public DownloadVoice(HomeAdapter adapter, ArrayList<HomeItem> list){
		File file = new File(VoicePath);
		if (!file.exists()){
			file.mkdir();
		}
		this.adapter = adapter;
		this.list = list;
	}
	public void download(final int posision){
		String url2 = null;
		try{
			url2 = list.get(posision).getVoice();
		} catch (Exception e){
			e.printStackTrace();
		}
		// The local name is the last path segment, e.g. "/a/b/x.amr" maps to VoicePath + "x.amr",
		// so clips with the same file name share one cached file.
		final String url = VoicePath + url2.split("/")[url2.split("/").length - 1];
		File file = new File(url);
		if(file.exists()){
			list.get(posision).setProgress("0");
			adapter.notifyDataSetChanged();
			adapter.mediaStart(posision, url, true);
		} else {
			HttpUtils http = new HttpUtils();
			http.download("http://download.example" + url2, 
					url, 
					true, 
					true,
					new RequestCallBack<File>(){
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					if (total > 0){
						// e.g. 300 of 1200 bytes gives 25, which is shown as "25/100".
						long pro = current*100/total;
						HomeItem map = list.get(posision);
						map.setProgress(String.valueOf(pro) + "/100");
						adapter.notifyDataSetChanged();
					}
				}
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {		
					list.get(posision).setProgress("0");
					adapter.notifyDataSetChanged();
					adapter.mediaStart(posision, url, true);
				}
				@Override
				public void onFailure(HttpException error, String msg) {		
					list.get(posision).setProgress("0");
					adapter.notifyDataSetChanged();
					adapter.mediaStart(posision, url, false);
				}
			});
		}
	}
}
