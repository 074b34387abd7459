/*
 * Shows a seller's profile (avatar, nickname, gender, birthday, native place, education) from the
 * launching Intent's extras and lets each field be edited. initValue reads the extras and the
 * session id, fills the text views and attaches the row click listeners. Nickname, gender, native
 * place and education open separate activities, and their results come back through
 * onActivityResult. Birthday uses a date-picker dialog that sends the chosen date to the server.
 * The avatar goes through gallery pick or camera capture, then a crop activity, then a multipart
 * upload; for signed sellers the avatar and birthday rows only show a toast.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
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
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SellerInfoEditActivity extends Activity {
	private RelativeLayout userIamgeRelativeLayout, nickNameRelativeLayout, ganderRelativeLayout, birthdayRelativeLayout,
							nativePlaceRelativeLayout, educationRelativeLayout;
	private Button backButton;
	private TextView nickNameTextView, ganderTextView, birthdayTextView, provinceTextView;
	private TextView educationTextView;
	private ImageView userImageView;
	
	private UserInfoShared userInfoShared;
	private SetUserImage setUserImage;
	/**
	 * Current field values: read from the extras, replaced by the results of the child activities,
	 * and passed back to those activities as their starting value.
	 */
	private String sessionid, nickName, gander, birthday, province, education;
	
	private Calendar calendar=null;
	/**
	 * Zero-padded date parts written by onDateSet and read by personalInfoSubmit, so a submit
	 * reflects only the most recent date set.
	 */
	private String yearStr, monthStr, dayStr;
	/**
	 * Set to false while an age warning is on screen and back to true when it is dismissed; while
	 * it is false, onDateSet ignores the picked date.
	 */
	private boolean firstShow = true;
	
	/**
	 * These request codes share one switch in onActivityResult with the child activities' codes,
	 * so every case label there must be distinct.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	/**
	 * IMAGE_FILE_NAME is the file name under StringOperate.TuierPath used as the camera output,
	 * the crop display source and the upload body; imageName is a path on the server appended to
	 * the host.
	 */
	private String IMAGE_FILE_NAME, imageName;
	
	public static final String IF_OUR_SELLER = "if_ours";
	private boolean ifOurSeller = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_info_edit);
		initValue();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("卖家个人信息修改");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("卖家个人信息修改"); 
	    MobclickAgent.onPause(this);
	}
	
	private void initValue(){
		ImageLoader imageLoader = ImageLoader.getInstance();
		userIamgeRelativeLayout = (RelativeLayout)findViewById(R.id.user_image);
		nickNameRelativeLayout = (RelativeLayout)findViewById(R.id.nick_name);
		ganderRelativeLayout = (RelativeLayout)findViewById(R.id.gander);
		birthdayRelativeLayout = (RelativeLayout)findViewById(R.id.birthday);
		nativePlaceRelativeLayout = (RelativeLayout)findViewById(R.id.native_place);
		educationRelativeLayout = (RelativeLayout)findViewById(R.id.education);
		
		backButton = (Button)findViewById(R.id.back);
		
		nickNameTextView = (TextView)findViewById(R.id.nick_name_textView);
		ganderTextView = (TextView)findViewById(R.id.gander_textView);
		birthdayTextView = (TextView)findViewById(R.id.birthday_textView);
		provinceTextView = (TextView)findViewById(R.id.native_place_textView);
		educationTextView = (TextView)findViewById(R.id.educationTextView);

		userImageView = (ImageView)findViewById(R.id.user_image_view);
		// Every read below calls getExtras() again, so the launching Intent must carry an extras
		// bundle or this throws.
		IMAGE_FILE_NAME = getIntent().getExtras().getString("img_name");
		imageName = getIntent().getExtras().getString("img_url");
		String imageUrl = "http://shop.example"+imageName;
		nickName = getIntent().getExtras().getString("nickname");
		birthday = getIntent().getExtras().getString("birthday");
		province = getIntent().getExtras().getString("province");
		gander = getIntent().getExtras().getString("gander");
		education = getIntent().getExtras().getString("education");
		ifOurSeller = getIntent().getExtras().getBoolean(IF_OUR_SELLER);
		
		userInfoShared = new UserInfoShared(this);
		sessionid = userInfoShared.getSessionId();
		
		setUserImage = new SetUserImage();
		
		// The stub, empty-URI and failure cases all show the userimage drawable; images are cached
		// in memory only and drawn with a corner radius of 20.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.userimage) 
		.showImageForEmptyUri(R.drawable.userimage)
		.showImageOnFail(R.drawable.userimage)
		.cacheInMemory(true).cacheOnDisc(false)
		.displayer(new RoundedBitmapDisplayer(20))
		.build();
		nickNameTextView.setText(nickName);
		// Each field has its own marker for "unset": an empty birthday, the literal string "null"
		// for province and education, and "未知" for gender. All of them show the "请选择" prompt.
		if("".equals(birthday))
			birthdayTextView.setText("请选择");
		else
			birthdayTextView.setText(birthday);
		if("null".equals(province))
			provinceTextView.setText("请选择");
		else
			provinceTextView.setText(province);
		if("null".equals(education))
			educationTextView.setText("请选择");
		else
			educationTextView.setText(education);
		if("未知".equals(gander))
			ganderTextView.setText("请选择");
		else
			ganderTextView.setText(gander);
		
		userIamgeRelativeLayout.setOnClickListener(listenerUserImage);
		nickNameRelativeLayout.setOnClickListener(listenerNickName);
		ganderRelativeLayout.setOnClickListener(listenerGander);
		birthdayRelativeLayout.setOnClickListener(listenerBirthday);
		nativePlaceRelativeLayout.setOnClickListener(listenerNative);
		educationRelativeLayout.setOnClickListener(listenerEducation);
		backButton.setOnClickListener(listenerBack);
		
		imageLoader.displayImage(imageUrl, userImageView, options, null);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity's managed dialogs call onCreateDialog once per id, so this calendar is captured
		// when the picker is first built. It supplies both the picker's initial date and the
		// current year for the age check.
		calendar = Calendar.getInstance();
		Dialog dialog= new DatePickerDialog(SellerInfoEditActivity.this, 
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month,
							int day) {
						// Pads the year toward four digits before it is parsed back and
						// concatenated into the request.
						if(year < 1000) yearStr = "0"+year;
						else if (year < 100) yearStr = "00"+year;
						else if(year < 10) yearStr = "000"+year;
						else yearStr = ""+year;
						
						// the picker's month is zero-based
						if(month+1 < 10) monthStr = "0"+(month+1);
						else monthStr = ""+(month+1);
						
						// Together with the month padding, this gives fixed-width parts, e.g.
						// 1990, month index 4, day 7 becomes "1990", "05", "07".
						if(day < 10) dayStr = "0"+day;
						else dayStr = ""+day;
						
						// Age is the difference of calendar years only. A difference of 13 shows
						// the first warning, 81 shows the second, and 14 through 80 is accepted.
						if(calendar.get(Calendar.YEAR) - Integer.parseInt(yearStr) < 14 && firstShow){
							firstShow = false;
							new AlertDialog.Builder(SellerInfoEditActivity.this).setIcon(R.drawable.tuier).setTitle("你还未满14岁，还是好好学习吧!").setCancelable(false). 
							setNegativeButton(
									"确定",
									new DialogInterface.OnClickListener(){
										public void onClick(
												DialogInterface dialog,
												int which) {
											firstShow = true;
											dialog.dismiss();
										}
									}).show();
						}
						else if(calendar.get(Calendar.YEAR) - Integer.parseInt(yearStr) > 80 && firstShow) {
							firstShow = false;
							new AlertDialog.Builder(SellerInfoEditActivity.this).setIcon(R.drawable.tuier).setTitle("您都耄耋之年啦，还是在家哄孙子吧!").setCancelable(false). 
							setNegativeButton(
									"确定",
									new DialogInterface.OnClickListener(){
										public void onClick(
												DialogInterface dialog,
												int which) {
											firstShow = true;
											dialog.dismiss();
										}
									}).show();
						} else if (firstShow){
							firstShow = true;
							birthdayTextView.setText(yearStr+"-"+monthStr+"-"+dayStr);
							personalInfoSubmit();
						}
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		return dialog;
	}
	
	/**
	 * The no-argument showDialog is this class's avatar-source chooser, not
	 * Activity.showDialog(int).
	 */
	private View.OnClickListener listenerUserImage = new View.OnClickListener(){
		public void onClick(View v) {
			if(ifOurSeller)Toast.makeText(SellerInfoEditActivity.this, "签约卖家不允许修改此信息", Toast.LENGTH_SHORT).show();
			else showDialog();
		}
	};
	
	private View.OnClickListener listenerNickName = new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent(SellerInfoEditActivity.this, NickNameActivity.class);
			intent.putExtra("nickname", nickName);
			// The returned name is read in the NICK_NAME_REQUEST_CODE case of onActivityResult.
			startActivityForResult(intent, NickNameActivity.NICK_NAME_REQUEST_CODE);
		}
	};
	
	private View.OnClickListener listenerGander = new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent(SellerInfoEditActivity.this, GanderActivity.class);
			intent.putExtra("gander", gander);
			intent.putExtra("save", true);
			startActivityForResult(intent, GanderActivity.Gander_REQUEST_CODE);
		}
	};
	
	private View.OnClickListener listenerBirthday = new View.OnClickListener(){
		public void onClick(View v) {
			// Id 0 is the only dialog id, and onCreateDialog builds the date picker for it
			// regardless of id.
			if(ifOurSeller)Toast.makeText(SellerInfoEditActivity.this, "签约卖家不允许修改此信息", Toast.LENGTH_SHORT).show();
			else showDialog(0);
		}
	};
	
	private View.OnClickListener listenerNative = new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent(SellerInfoEditActivity.this, NativePlaceActivity.class);
			intent.putExtra("native_place", province);
			intent.putExtra("save", true);
			startActivityForResult(intent, NativePlaceActivity.NATIVE_PLACE_REQUEST_CODE);
		}
	};
	
	private View.OnClickListener listenerEducation = new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent(SellerInfoEditActivity.this, EducationActivity.class);
			intent.putExtra("education", education);
			intent.putExtra("save", true);
			startActivityForResult(intent, EducationActivity.EDUCATION_REQUEST_CODE);
		}
	};
	
	private View.OnClickListener listenerBack = new View.OnClickListener(){
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Builds a two-button chooser: the positive button picks from the gallery (IMAGE_REQUEST_CODE)
	 * and the negative one captures a photo (CAMERA_REQUEST_CODE).
	 */
	private void showDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("设置头像");
		builder.setPositiveButton("本地图片",new android.content.DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, IMAGE_REQUEST_CODE);
                dialog.dismiss();
			}
		});
		builder.setNegativeButton("拍照", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The output file is set only when external storage is mounted; the
				// CAMERA_REQUEST_CODE case checks the same state before reading that file.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(StringOperate.TuierPath + IMAGE_FILE_NAME)));
				}
				startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Posts the cropped file and sessionid as a multipart body. A response counts as success only
	 * when "success" is true and the "data" string parses to an object with "img". That value is
	 * then stored through UserInfoShared.
	 */
	public void userImageSubmit(){
		HttpUtils http = new HttpUtils();
		String url = "https://shop.example/api1/personal/change_img";
		RequestParams params = new RequestParams();
		params.addBodyParameter("img", new File(StringOperate.TuierPath+IMAGE_FILE_NAME));
		params.addBodyParameter("sessionid", sessionid);
		// Responses are cached for 3000 ms by this HttpUtils instance.
		http.configCurrentHttpCacheExpiry(3000);
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				if (isUploading) {
					System.out.println(current + " / " + total);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONTokener jsonParser = new JSONTokener(responseInfo.result);
				try {
					JSONObject info = (JSONObject) jsonParser.nextValue();
		    		boolean success = info.getBoolean("success");
		    		if(success) {
		    			// "data" is read with getString and parsed again, so the object is
		    			// accepted whether the server nests it as an object or as a JSON string.
		    			JSONTokener dataParser = new JSONTokener(info.getString("data"));
		    			JSONObject dataObject = (JSONObject) dataParser.nextValue();
		    			userInfoShared.setUserImg(dataObject.getString("img"));
		    			Toast.makeText(SellerInfoEditActivity.this, "头像上传成功！", Toast.LENGTH_LONG).show();
		    			// Returning here skips the failure toast below, which catches both a false
		    			// "success" and any JSONException.
		    			return;
		    		}
				}catch(JSONException e){}
				Toast.makeText(SellerInfoEditActivity.this, "头像上传失败！", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(SellerInfoEditActivity.this, "头像上传失败！", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Sends the birthday as an unseparated GET parameter, e.g. "19900507", while the text view
	 * shows "1990-05-07". Only failures are reported: the server's "msg" when success is false,
	 * otherwise a network message.
	 */
	private void personalInfoSubmit() {
		HttpUtils http = new HttpUtils();
		String url = "https://shop.example/api1/seller/add_info?sessionid="+ sessionid + "&birthday="+yearStr+monthStr+dayStr;
		
		// A cache expiry of 0 sends each submit to the network rather than reusing an earlier
		// response.
		http.configCurrentHttpCacheExpiry(0);
	    http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() { 
	            @Override
	            public void onSuccess(ResponseInfo<String> responseInfo) {
	            	try {
	            		JSONTokener jsonParser = new JSONTokener(responseInfo.result);
	            		JSONObject info = (JSONObject) jsonParser.nextValue();
			    		boolean success = info.getBoolean("success");
			    		if(!success) {
			    			showError(info.getString("msg"));
			    		}
	            	}catch (Exception e) {
		            	showError("网络不给力！");
					}
	                  
	           }
	           @Override
	            public void onFailure(HttpException error, String msg) {
	        	    showError("网络不给力！");
	           }
	            private void showError(String error){
	            	Toast.makeText(SellerInfoEditActivity.this, error, Toast.LENGTH_SHORT).show();
	            }
	   });
	}
	
	/**
	 * Asks the system crop activity for a 1:1 crop scaled to 200x200 pixels and returned as data
	 * in the result Intent, which arrives under RESULT_REQUEST_CODE.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel from any child activity stops here, so the cases below handle only completed
		// results.
		if (resultCode == SellerInfoEditActivity.RESULT_CANCELED)
			return;

		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			// The gallery result carries a content URI, which goes straight to cropping.
			Uri originalUri = data.getData();
			startPhotoZoom(originalUri);
			break;
		case CAMERA_REQUEST_CODE:
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// The camera wrote its photo to this path through EXTRA_OUTPUT set in showDialog;
				// it is passed to SetUserImage.recovcerAngle before cropping.
				File tempFile = new File(StringOperate.TuierPath + IMAGE_FILE_NAME);
				String userImagePath = StringOperate.TuierPath + IMAGE_FILE_NAME;
				SetUserImage.recovcerAngle(userImagePath);
				startPhotoZoom(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(SellerInfoEditActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
			}
			break;
		case RESULT_REQUEST_CODE:
			if (data != null) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				// The file name is set before getImageToView receives the crop result. Display and
				// upload both then read TuierPath + IMAGE_FILE_NAME, with caching off so the new
				// file is loaded.
				String imageUrl = "file:/" + StringOperate.TuierPath + IMAGE_FILE_NAME;
				setUserImage.setImageFileName(IMAGE_FILE_NAME);
				setUserImage.getImageToView(data);
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defaultuserimg) 
				.showImageForEmptyUri(R.drawable.defaultuserimg)
				.showImageOnFail(R.drawable.defaultuserimg)
				.cacheInMemory(false).cacheOnDisk(false)
				.displayer(new RoundedBitmapDisplayer(20))
				.build();
				imageLoader.displayImage(imageUrl, userImageView, options, null);
				userImageSubmit();
			}
			break;
		case NickNameActivity.NICK_NAME_REQUEST_CODE:
			nickName = data.getExtras().getString("nickName");
			// Opaque dark gray text for the value returned from the nickname editor.
			nickNameTextView.setTextColor(0xff545454);
			nickNameTextView.setText(nickName);
			break;
		case NativePlaceActivity.NATIVE_PLACE_REQUEST_CODE:
			province= data.getExtras().getString("native_place");
			// A value rejected by StringOperate.notNull shows "保密" here, unlike the "请选择" prompt
			// used in initValue.
			if(StringOperate.notNull(province))
				provinceTextView.setText(province);
			else
				provinceTextView.setText("保密");
			break;
		case EducationActivity.EDUCATION_REQUEST_CODE:
			education = data.getExtras().getString("education");
			if(StringOperate.notNull(education))
				educationTextView.setText(education);
			else
				educationTextView.setText("保密");
			break;
		case GanderActivity.Gander_REQUEST_CODE:
			gander = data.getExtras().getString("gander");
			ganderTextView.setText(gander);
			break;
		}
	}
	@Override
	public void onBackPressed() {
		// Back only closes the screen, like the back button; nothing is submitted on exit.
		finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.seller_info_sedit, menu);
		return true;
	}

}
