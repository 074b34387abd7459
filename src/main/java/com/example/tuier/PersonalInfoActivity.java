/*
 * Shows and edits the user's avatar, nickname and gender, taking the starting values from the
 * launching intent's extras. Tapping the avatar row opens a dialog to pick a gallery image or take
 * a photo. Either result goes to the system crop activity. The cropped result is handed to
 * SetUserImage, and the file at StringOperate.TuierPath + IMAGE_FILE_NAME is then shown and
 * uploaded with the stored session id. Nickname and gender are edited in separate activities,
 * whose results come back through onActivityResult and update the labels.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.SetUserImage;
import com.example.etc.StringOperate;
import com.example.my_view.CustomDialog;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PersonalInfoActivity extends Activity {

	private UserInfoShared userInfoShared;
	private String sessionid;
	private TextView nickNameTextView;
	private TextView ganderTextView;
	private Button backButton;
	private RelativeLayout userIamgeRelativeLayout;
	private RelativeLayout nickNameRelativeLayout;
	private RelativeLayout ganderRelativeLayout;
	private ImageView userImageView;
	
	private String imageName;
	private String nickName;
	private String gander;
	/**
	 * Avatar file name from the "img_name" extra. Joined to StringOperate.TuierPath, it names both
	 * the camera output file and the file that the upload sends.
	 */
	private String IMAGE_FILE_NAME;
	private SetUserImage setUserImage;
	/**
	 * Set only in the camera branch of onActivityResult. A non-null value tells both back handlers
	 * that there is a captured photo to delete.
	 */
	private File imgFile;// 头像文件
	/**
	 * Read from the "if_ours" extra. When true, only the avatar change is refused; nickname and
	 * gender stay editable.
	 */
	private boolean ifOurSeller = false;//是否签约卖家
	/*请求码*/
	private static final int IMAGE_REQUEST_CODE = 0;  
	/**
	 * These codes, NICK_NAME_REQUEST_CODE and Gander_REQUEST_CODE share one switch in
	 * onActivityResult, so every code must differ for each result to reach its own branch.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;  
	private static final int RESULT_REQUEST_CODE = 2;
	
	/**
	 * A signed seller gets a toast instead of the picture-source dialog.
	 */
	private OnClickListener listenerUserImage = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ifOurSeller) {
				Toast.makeText(PersonalInfoActivity.this, "签约卖家不允许修改此信息", Toast.LENGTH_SHORT).show();
			}else{
				showDialog();
			}
		}
	};
	
	/**
	 * Sends the current nickname under "nickname". The result is read back under the key
	 * "nickName".
	 */
	private OnClickListener listenerNickName = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PersonalInfoActivity.this, NickNameActivity.class);
			intent.putExtra("nickname", nickName);
			startActivityForResult(intent, NickNameActivity.NICK_NAME_REQUEST_CODE);
		}
	};
	
	/**
	 * Sends the current gender and "save" = true. The new value is read back under the same
	 * "gander" key.
	 */
	private OnClickListener listenerGander = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PersonalInfoActivity.this, GanderActivity.class);
			intent.putExtra("gander", gander);
			intent.putExtra("save", true);
			startActivityForResult(intent, GanderActivity.Gander_REQUEST_CODE);
		}
	};
	
	/**
	 * Removes the captured photo, if any, before closing; this matches onBackPressed so both ways
	 * out behave alike.
	 */
	private OnClickListener listenerBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( imgFile != null) {
				imgFile.delete();
			}
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initValue, because initValue looks up views in it.
		setContentView(R.layout.activity_personal_info);
		initValue();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The same page name is used in onPause, so the start and end events of this screen pair
		// up.
		MobclickAgent.onPageStart("修改个人信息，买家");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		 MobclickAgent.onPageEnd("修改个人信息，买家");
		 MobclickAgent.onPause(this);
	}

	/**
	 * 初始化控件
	 */
	private void initValue() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The launching intent must carry extras: img_url (a path appended to the server host),
		// img_name, nickname, gander and if_ours. Without them, getExtras() gives nothing to read
		// from.
		imageName = this.getIntent().getExtras().getString("img_url");
		final String imageUrl = "http://api.app.example" + imageName;
		IMAGE_FILE_NAME = this.getIntent().getExtras().getString("img_name");
		nickName = this.getIntent().getExtras().getString("nickname");
		gander = this.getIntent().getExtras().getString("gander");
		ifOurSeller = this.getIntent().getExtras().getBoolean("if_ours");
		setUserImage = new SetUserImage(); 
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.defaultuserimg) // 设置图片在下载期间显示的图片
		.showImageForEmptyUri(R.drawable.defaultuserimg)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.defaultuserimg) // 设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisk(false)// 设置下载的图片是否缓存在SD卡中
		.displayer(new RoundedBitmapDisplayer(20))// 设置成圆角图片
		.build(); // 创建配置过得DisplayImageOption对象

		userInfoShared = new UserInfoShared(this);
		// Read once here and reused by every avatar upload.
		sessionid = userInfoShared.getSessionId();
		userIamgeRelativeLayout = (RelativeLayout) findViewById(R.id.user_image);
		nickNameRelativeLayout = (RelativeLayout) findViewById(R.id.nick_name);
		ganderRelativeLayout = (RelativeLayout) findViewById(R.id.gander);
		backButton = (Button) findViewById(R.id.back);
		nickNameTextView = (TextView) findViewById(R.id.nick_name_textView);
		ganderTextView = (TextView) findViewById(R.id.gander_textView);
		userImageView = (ImageView) findViewById(R.id.user_image_view);
		nickNameTextView.setText(nickName);
		ganderTextView.setText(gander);
		userIamgeRelativeLayout.setOnClickListener(listenerUserImage);
		nickNameRelativeLayout.setOnClickListener(listenerNickName);
		ganderRelativeLayout.setOnClickListener(listenerGander);
		backButton.setOnClickListener(listenerBack);
		// Starts the asynchronous download last, after the target view has been found; the default
		// image covers the view until it finishes.
		imageLoader.displayImage(imageUrl, userImageView, options, null);
	}
	
	/**
	 * 显示选择的对话框
	 */
	private void showDialog() {  
		/* 自定义布局的Dialog*/  
		CustomDialog.Builder builder = new CustomDialog.Builder(PersonalInfoActivity.this);
		// The positive button opens the gallery and the negative button opens the camera. Each
		// starts its activity and then dismisses the dialog.
		builder.setTitle("设置头像");
		builder.setPositiveButton("本地图片", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				/* 调用相册*/ 
				Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
				PersonalInfoActivity.this.startActivityForResult(intent, IMAGE_REQUEST_CODE);  
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("拍照", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				/* 调用拍照*/ 
				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
				// 判断存储卡是否可用 
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
				    // Only with mounted external storage does the camera get an EXTRA_OUTPUT file.
				    // Without it the camera still starts, and the camera result then shows a
				    // no-storage toast instead of cropping.
				    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(StringOperate.TuierPath  
				            + IMAGE_FILE_NAME)));  
				}  
				PersonalInfoActivity.this.startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);  
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 调用系统裁剪图片操作
	 */
	public void startPhotoZoom(Uri uri) {  
		// Called with a gallery content URI or the file URI of the camera photo. The crop result
		// arrives under RESULT_REQUEST_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		/* 下面这个crop = true是设置在开启的Intent中设置显示的view可以剪裁*/
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		// Asks the crop activity to return the cropped image in the result intent; the
		// RESULT_REQUEST_CODE branch passes that intent to setUserImage.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}
	
	/**
	 * 图片上传
	 */
	public void userImageSubmit() {
		 // Sends a multipart POST with the avatar file as "img" and the session id. In this code
		 // it runs only after a crop result has been handed to setUserImage.
		 HttpUtils http = new HttpUtils();
		 String url = "https://api.app.example/api1/personal/change_img";
		 RequestParams params = new RequestParams();
		 params.addBodyParameter("img", new File(StringOperate.TuierPath + IMAGE_FILE_NAME));
		 params.addBodyParameter("sessionid", sessionid);
		 http.configCurrentHttpCacheExpiry(3000);
		 http.send(HttpRequest.HttpMethod.POST, url, params,
			new RequestCallBack<String>() {

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// Progress is printed only for the upload direction, as current / total bytes,
					// e.g. "2048 / 8192".
					if (isUploading) {
						System.out.println(current + " / " + total);
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// Expects a JSON object with a boolean "success". On success, "data" is read
					// as text and parsed again, which works whether it is a nested object or a
					// JSON string. Its "img" becomes the stored avatar path.
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					try {
						JSONObject info = (JSONObject) jsonParser.nextValue();
						if (info.getBoolean("success")) {
							JSONTokener jsonData = new JSONTokener(info.getString("data"));
							JSONObject data = (JSONObject) jsonData.nextValue();
							userInfoShared.setUserImg(data.getString("img"));
							Toast.makeText(PersonalInfoActivity.this, "头像上传成功！", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(PersonalInfoActivity.this, "头像上传失败！", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						// A malformed reply shows the same failure toast as a rejected upload.
						Toast.makeText(PersonalInfoActivity.this, "头像上传失败！", Toast.LENGTH_LONG).show();
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					// Network or HTTP errors also end with the same failure toast; nothing is
					// retried.
					Toast.makeText(PersonalInfoActivity.this, "头像上传失败！", Toast.LENGTH_LONG).show();
				}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/*点击取消按钮*/
		if(resultCode == RESULT_CANCELED) {  
		    return;
		} 
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			// The gallery returns the chosen image's content URI in data, and that URI goes
			// straight to cropping.
			startPhotoZoom(data.getData());
			break;
		case CAMERA_REQUEST_CODE:
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
		    	// The photo is read from the Tuier folder under external storage. The path is also
		    	// given to SetUserImage.recovcerAngle before the crop starts, and setting imgFile
		    	// lets the back handlers delete it later.
		    	imgFile = new File(Environment.getExternalStorageDirectory() + "/Tuier/" + IMAGE_FILE_NAME);
		    	SetUserImage.recovcerAngle(Environment.getExternalStorageDirectory() + "/Tuier/" + IMAGE_FILE_NAME);
		    	startPhotoZoom(Uri.fromFile(imgFile));
		    } else {  
		        Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
		    } 
			break;
		case RESULT_REQUEST_CODE:
			// A crop result without data is ignored: nothing is shown or uploaded.
			if(data != null){
				ImageLoader imageLoader = ImageLoader.getInstance();
				final String imageUrl = "file:/" + StringOperate.TuierPath + IMAGE_FILE_NAME;
				// The file name is set on setUserImage before the crop result is given to it. Both
				// steps happen before the display and the upload, which use that same file.
				setUserImage.setImageFileName(IMAGE_FILE_NAME);
				setUserImage.getImageToView(data);
				
				// With memory caching off, each repeated crop written to the same local URL is
				// decoded again rather than served from memory.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defaultuserimg) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.defaultuserimg)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.defaultuserimg) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(false)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(false)// 设置下载的图片是否缓存在SD卡中
				.displayer(new RoundedBitmapDisplayer(20))// 设置成圆角图片
				.build(); // 创建配置过得DisplayImageOption对象
				imageLoader.displayImage(imageUrl, userImageView, options, null);
				
				// Uploads right after the local preview; a failed upload leaves the preview in
				// place and only shows a toast.
				userImageSubmit();
			}
			break;
		case NickNameActivity.NICK_NAME_REQUEST_CODE:
			// Takes the edited nickname under "nickName" and refreshes the label.
			nickName = data.getExtras().getString("nickName");
			nickNameTextView.setText(nickName);
			break;
		case GanderActivity.Gander_REQUEST_CODE:
			// Takes the chosen gender under "gander" and refreshes the label.
			gander = data.getExtras().getString("gander");
			ganderTextView.setText(gander);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Deletes the captured photo like the back button does, then finishes directly instead of
		// calling the superclass.
		if ( imgFile != null) {
			imgFile.delete();
		}
		finish();
	}
}
