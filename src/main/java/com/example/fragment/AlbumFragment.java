/*
 * Shows one album image. onCreateView reads the small and big image paths from the arguments and
 * shows the small image from the server. It then loads the big image from a file at the raw path,
 * or from a cached copy under TuierPath, or by downloading it there with progress updates. Tapping
 * the image finishes the host activity.
 */
package com.example.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.example.etc.InternetConfig;
import com.example.etc.StringOperate;
import com.example.my_view.LoadImageView;
import com.example.tuier.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.IOException;

@SuppressLint("ValidFragment")
public class AlbumFragment extends Fragment{

	private View rootView;
	private LoadImageView loadImageView;
	DisplayImageOptions options;
	private String smlaUrl;
	private String bigUrl;
	public AlbumFragment(){}
	/**
	 * URLs are set here and kept in the arguments, from which a fragment rebuilt through the empty
	 * constructor reads them; posision is never stored.
	 */
	public AlbumFragment(String smaUrl,String bigUrl,int posision){
		this.smlaUrl = smaUrl;
		this.bigUrl = bigUrl;
		Bundle args = new Bundle();
		args.putString("smlaUrl", smaUrl);
		args.putString("bigUrl", bigUrl);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fields are reread from the arguments so the same code works after the system
		// recreates the fragment.
		smlaUrl = getArguments().getString("smlaUrl");
		bigUrl = getArguments().getString("bigUrl");
		rootView = inflater.inflate(R.layout.fragment_album, container, false);
		initValues();
		return rootView;
	}

	// Initial Values
	private void initValues() {
		loadImageView = (LoadImageView) rootView.findViewById(R.id.loading_img);
		loadImageView.setImgSmall(InternetConfig.ip+smlaUrl);
		loadImageView.setOnClickListener(listenerImg);
		// This must run after loadImageView is found, because every branch of getImageBig writes
		// to it.
		getImageBig();
		
	}
	private View.OnClickListener listenerImg = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			try{
				// Exceptions here, such as a null activity after detach, are swallowed.
				getActivity().finish();
			}catch(Exception e){
				
			}
		}
		
	};
	
	// use a local copy of the big image if present, otherwise download it
	private void getImageBig(){
		HttpUtils http = new HttpUtils();
		String url = InternetConfig.ip+bigUrl;
		// bigUrl is tried first as an absolute local path, then relative to TuierPath, which is
		// also where a download is saved.
		String path1 = bigUrl;
		String path2 = StringOperate.TuierPath+bigUrl;
		File img1 = new File(path1);
		File img2 = new File(path2);
		// Because canonical paths resolve "..", a bigUrl such as "../x" falls outside TuierPath
		// and is neither read from path2 nor downloaded.
		boolean inTuierFolder = isInsideFolder(StringOperate.TuierPath, img2);
		if(img1.exists()){
			String bigPathUrl = "file://"+path1;
			loadImageView.setImgBig(bigPathUrl);
		}else if(inTuierFolder && img2.exists()){
			String bigPathUrl = "file://"+path2;
			loadImageView.setImgBig(bigPathUrl);
		}else if(inTuierFolder){
			http.download(url, path2, true, true, new RequestCallBack<File>(){

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					loadImageView.setImgBig("file://"+path2);
				}

			@Override
			public void onLoading(long total, long current,
					boolean isUploading) {
				super.onLoading(total, current, isUploading);
				// This guards against dividing by zero when the length is unknown; for example 512
				// of 2048 bytes gives 25.
				if(total > 0){
					int rat = (int)(current*100/total);
					loadImageView.setProgress(rat);
				}
			}

				@Override
				public void onFailure(HttpException error, String msg) {
					// The partial file is removed because otherwise img2.exists() would be true on
					// the next visit, and the file would be shown as a finished image.
					new File(path2).delete();
					// The fragment may already be detached when the request fails.
					if(getActivity() != null){
						Toast.makeText(getActivity(), "网络不给力！", Toast.LENGTH_SHORT).show();
					}
				}
				
			});
		}
	}

	/**
	 * Appending the separator stops a sibling folder such as "/sdcard/TuierX" from matching
	 * "/sdcard/Tuier", and the base folder itself does not count as inside. An IOException counts
	 * as outside.
	 */
	private static boolean isInsideFolder(String base, File file) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
		
}
