/*
 * Runs the optional "complete your profile" step of becoming a seller: avatar, gender, birthday,
 * native place, education and a description. Each field is edited in a sub-activity or a date
 * picker, and its value comes back through onActivityResult into a string field and its text view.
 * Save sends the collected values as one GET request; on success it closes both this screen and
 * SellerBecomeActivity through that class's static instance. The avatar follows its own path:
 * gallery or camera, then crop, then an immediate multipart upload, whether or not Save is ever
 * pressed.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.DatePickerDialog;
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

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 成为卖家页面2：完善用户信息
 */
public class SellerCompleteInfoActivity extends Activity {
	/**
	 * Set in initValues and cleared in onDestroy, so other code can reach the live screen, for
	 * example to finish it.
	 */
	public static SellerCompleteInfoActivity instance;																// 当前实例
	private Button back, save, jump;																				// 返回、保存、跳过
	private RelativeLayout userImgLayout, ganderLayout, birthdayLayout, nativeLayout, educationLayout, describeLayout; // 控制
	private TextView ganderTextView, birthdayTextView, nativeTextView, educationTextView, descTextView;				// 用户信息
	private ImageView userImage;																					// 用户头像

	// 成为卖家输入的用户信息
	private String userImageSource = "", userImgName = "", gander = "", nativePlace = "", education = "", describe = "";
	/**
	 * Read from UserInfoShared in initValues and sent with both the profile request and the avatar
	 * upload.
	 */
	private String sessionid;											// 用户信息
	/**
	 * These are only filled in together, when the date picker accepts a date; Save treats a set
	 * yearStr as the sign that a birthday was chosen.
	 */
	private String yearStr, monthStr, dayStr;							// 生日信息
	/**
	 * False while an age-rejection dialog is showing, and true again once its OK button is
	 * pressed; while it is false, onDateSet ignores any further date.
	 */
	private boolean firstShow = true;									// 标识类参数

	// 监听类（返回、保存、跳过及用户头像、性别、生日、籍贯、学历、个人描述等修改操作）
	private OnClickListener listenerBack = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	private OnClickListener listenerJump = new OnClickListener() {
		public void onClick(View v) {
			// Skipping also closes the previous step of the flow, so Back does not return to it;
			// the null check covers that screen already being gone.
			if (SellerBecomeActivity.instance != null) {
				SellerBecomeActivity.instance.finish();
			}
			finish();
		}
	};
	private OnClickListener listenerSave = new OnClickListener() {
		public void onClick(View v) {
			// Submits if a birthday, native place or gender is set; otherwise Save acts like Skip.
			// Gender is preloaded from stored user info, so a stored gender alone is enough to
			// submit, while an education value alone is not.
			if (StringOperate.notNull(yearStr) || StringOperate.notNull(nativePlace) || StringOperate.notNull(gander)) {
				sellerInfoSubmit();
			} else {
				if (SellerBecomeActivity.instance != null) {
					SellerBecomeActivity.instance.finish();
				}
				finish();
			}
		}
	};
	private OnClickListener listenerImg = new OnClickListener() {
		public void onClick(View v) {
			myShowDialog();
		}
	};
	private OnClickListener listenerGander = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(SellerCompleteInfoActivity.this, GanderActivity.class);
			intent.putExtra("gander", gander);
			// The editor receives the current value, and its choice returns under
			// Gander_REQUEST_CODE.
			intent.putExtra("save", false);
			startActivityForResult(intent, GanderActivity.Gander_REQUEST_CODE);
		}
	};
	private OnClickListener listenerBirthday = new OnClickListener() {
		public void onClick(View v) {
			// showDialog builds the dialog through onCreateDialog on first use and reuses it after
			// that, so the Calendar captured there is the one from the first opening.
			showDialog(0);
		}
	};
	private OnClickListener listenerNative = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(SellerCompleteInfoActivity.this, NativePlaceActivity.class);
			intent.putExtra("native_place", nativePlace);
			intent.putExtra("save", false);
			startActivityForResult(intent, NativePlaceActivity.NATIVE_PLACE_REQUEST_CODE);
		}
	};
	private OnClickListener listenerEducation = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(SellerCompleteInfoActivity.this, EducationActivity.class);
			intent.putExtra("education", education);
			intent.putExtra("save", false);
			startActivityForResult(intent, EducationActivity.EDUCATION_REQUEST_CODE);
		}
	};
	private OnClickListener listenerDesc = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(SellerCompleteInfoActivity.this, SellerDescribeActivity.class);
			intent.putExtra("desc", describe);
			// The literal 20 must match the "case 20" branch in onActivityResult that reads
			// "desc".
			startActivityForResult(intent, 20);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_complete_info);

		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("成为卖家，完善个人信息");
		MobclickAgent.onResume(this); // 基础指标统计
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("成为卖家，完善个人信息");
		MobclickAgent.onPause(this); // 基础指标统计
	}

	/**
	 * 初始化：控件、监听、连接参数等
	 */
	private void initValues() {
		// Assigned first, so the static reference exists before any click can be handled.
		instance = this;
		userInfoShared = new UserInfoShared(SellerCompleteInfoActivity.this);
		sessionid = userInfoShared.getSessionId();
		// Gender and avatar path start from stored user info, so an untouched gender is still sent
		// on Save.
		gander = userInfoShared.getUserGander();
		userImageSource = userInfoShared.getUserImg();

		back = (Button) findViewById(R.id.back);
		save = (Button) findViewById(R.id.save);
		jump = (Button) findViewById(R.id.jump);

		userImgLayout = (RelativeLayout) findViewById(R.id.user_image_layout);
		ganderLayout = (RelativeLayout) findViewById(R.id.gander_layout);
		birthdayLayout = (RelativeLayout) findViewById(R.id.birthday_layout);
		nativeLayout = (RelativeLayout) findViewById(R.id.native_place_layout);
		educationLayout = (RelativeLayout) findViewById(R.id.education_layout);
		describeLayout = (RelativeLayout) findViewById(R.id.describe_layout);

		ganderTextView = (TextView) findViewById(R.id.gander_text);
		birthdayTextView = (TextView) findViewById(R.id.birthday_text);
		nativeTextView = (TextView) findViewById(R.id.native_place_text);
		educationTextView = (TextView) findViewById(R.id.education_text);
		descTextView = (TextView) findViewById(R.id.desc_text);

		userImage = (ImageView) findViewById(R.id.user_image_layout_view);

		// 头像的名称必须重新获取
		if (!StringOperate.notNull(userImageSource)) {
			// With no stored avatar, the local file name is built from StringOperate.getUUID();
			// capture, crop, display and upload all use this name.
			userImgName = StringOperate.getUUID() + ".jpg";
		} else {
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Keeps the last path segment, so "/upload/img/abc.jpg" splits into "", "upload",
			// "img", "abc.jpg" and gives "abc.jpg" as the local file name for a new photo.
			userImgName = userImageSource.split("/")[userImageSource.split("/").length - 1];
			// The stored avatar path is relative, so it is appended to the host.
			String imageUrl = "http://d.seller-app.example" + userImageSource;
			DisplayImageOptions options = new DisplayImageOptions.Builder() // 显示图片的设置
					.showStubImage(R.drawable.defaultuserimg) // 在ImageView加载过程中显示图片
					.showImageForEmptyUri(R.drawable.defaultuserimg) // image连接地址为空时
					.showImageOnFail(R.drawable.defaultuserimg) // image加载失败
					.cacheInMemory(true) // 加载图片时会在内存中加载缓存
					.cacheOnDisc(false) // 不在磁盘中缓存
					.displayer(new RoundedBitmapDisplayer(20)).build();
			// Loads asynchronously; the default avatar shows while loading, for an empty URI, or
			// on failure.
			imageLoader.displayImage(imageUrl, userImage, options, null);
		}
		ganderTextView.setText(gander);

		back.setOnClickListener(listenerBack);
		jump.setOnClickListener(listenerJump);
		save.setOnClickListener(listenerSave);
		userImgLayout.setOnClickListener(listenerImg);
		birthdayLayout.setOnClickListener(listenerBirthday);
		ganderLayout.setOnClickListener(listenerGander);
		nativeLayout.setOnClickListener(listenerNative);
		educationLayout.setOnClickListener(listenerEducation);
		describeLayout.setOnClickListener(listenerDesc);
	}

	/**
	 * 自定义的简单Dialog，显示关于头像的选择列表
	 */
	private void myShowDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("设置头像");

		builder.setPositiveButton("本地图片", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 选择本地图片
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The picked image's URI comes back under IMAGE_REQUEST_CODE and goes on to
				// cropping.
				startActivityForResult(intent, IMAGE_REQUEST_CODE);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("拍照", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 选择照相
				// 指定调用相机拍照后照片的存储路径
				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// An output file is requested only when external storage is mounted;
				// onActivityResult checks the same condition before reading that file.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// This is the same path that the capture result, the crop display and the
					// upload all use.
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(StringOperate.TuierPath
							+ userImgName)));
				}
				startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
				dialog.dismiss();
			}
		});

		Dialog dialog = builder.create(); // 创建对话框并显示
		dialog.show();
	}

	/**
	 * 创建生日选择对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// One Calendar serves as both the picker's starting date and "now" for the age checks.
		final Calendar calendar = Calendar.getInstance();
		Dialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
				// Age is compared by year difference only: in year Y, picking Y-13 is rejected,
				// while any day of Y-14 is accepted.
				if ((calendar.get(Calendar.YEAR) - year) < 14 && firstShow) {
					CustomDialog.Builder builder = new CustomDialog.Builder(
							SellerCompleteInfoActivity.this);
					// Turned off before the rejection dialog is shown, so further dates are
					// ignored until OK is pressed.
					firstShow = false;
					builder.setTitle("设置失败");
					builder.setMessage("你还未满14岁，还是好好学习吧!");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							firstShow = true;
							dialog.dismiss();
						}
					});
					Dialog dialog = builder.create(); // 创建对话框并显示
					// Not cancelable, so OK is the only way to close it, and OK is what restores
					// firstShow.
					dialog.setCancelable(false);
					dialog.show();
				} else if (calendar.get(Calendar.YEAR) - year > 80 && firstShow) {
					CustomDialog.Builder builder = new CustomDialog.Builder(
							SellerCompleteInfoActivity.this);
					firstShow = false;
					builder.setTitle("设置失败");
					builder.setMessage("您都耄耋之年啦，还是在家哄孙子吧!");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							firstShow = true;
							dialog.dismiss();
						}
					});

					Dialog dialog = builder.create(); // 创建对话框并显示
					dialog.setCancelable(false);
					dialog.show();
				} else if (firstShow) {
					// 月份从0开始
					yearStr = year + "";
					if (month + 1 < 10) {
						monthStr = "0" + (month + 1);
					} else {
						monthStr = (month + 1) + "";
					}
					if (dayOfMonth < 10) {
						dayStr = "0" + dayOfMonth;
					} else {
						dayStr = dayOfMonth + "";
					}
					// 不小于14岁，不大于80岁 显示在页面上
					birthdayTextView.setText(year + "-" + monthStr + "-" + dayStr);
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		return dialog;
	}

	/**
	 * 与服务器交互
	 */
	private void sellerInfoSubmit() { // 提交用户的新信息
		HttpUtils http = new HttpUtils();
		// The birthday is empty unless a date was accepted, otherwise year, month and day joined,
		// such as "19900305". Gender goes through StringOperate.getGanderEn before it is sent.
		String url = "https://d.seller-app.example" + "/api1/seller/add_info" + "?sessionid=" + sessionid
				+ "&birthday=" + (StringOperate.notNull(yearStr) ? yearStr + monthStr + dayStr : "") + "&province=" + nativePlace + "&degree=" + education
				+ "&sex=" + StringOperate.getGanderEn(gander);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println(responseInfo.result);
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					// Expects a JSON object with a boolean "success". A non-object reply, a
					// missing key or a parse error falls to the catch, which shows the generic
					// failure text.
					JSONObject info = (JSONObject) jsonParser.nextValue();
					boolean success = info.getBoolean("success");
					// Success ends the whole become-seller flow by closing both screens.
					if (success) {
						if (SellerBecomeActivity.instance != null) {
							SellerBecomeActivity.instance.finish();
						}
						finish();
					} else {
						// getString throws if "msg" is absent, and that lands in the catch below.
						showError(info.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showError("保存失败");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A transport failure gets a network message, distinct from the server's own error
				// text.
				showError("网络不给力！");
			}

			private void showError(String error) {
				Toast.makeText(SellerCompleteInfoActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Called as soon as a crop result is shown, independent of Save.
	 */
	private void userImageSubmit() { // 将用户头像提交到服务器
		HttpUtils http = new HttpUtils();
		String url = "https://d.seller-app.example" + "/api1/personal/change_img";
		RequestParams params = new RequestParams();
		// Uploads the file at the same path the crop result was displayed from.
		params.addBodyParameter("img", new File(StringOperate.TuierPath + userImgName));
		params.addBodyParameter("sessionid", sessionid);
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				if (isUploading) {
					// Upload progress is only printed, not shown in the UI.
					System.out.println(current + " / " + total);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					if (info.getBoolean("success")) {
						Toast.makeText(SellerCompleteInfoActivity.this, "头像上传成功！", Toast.LENGTH_LONG)
								.show();
					} else {
						// optString falls back to a default text when "msg" is absent, unlike the
						// profile save.
						showError(info.optString("msg", "头像上传失败！"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showError("头像上传失败！");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				showError("网络不给力！");
			}

			private void showError(String error) {
				Toast.makeText(SellerCompleteInfoActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Asks the system crop activity for a 1:1 crop scaled to 200x200, with the bitmap returned in
	 * the result intent ("return-data"); the result arrives under RESULT_REQUEST_CODE.
	 */
	public void startPhotoZoom(Uri uri) { // 处理选择或拍照的逻辑
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled editor or picker returns here, so the previous value and its text view stay
		// as they were.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		// 如果是直接从相册获取
		case IMAGE_REQUEST_CODE:
			try {
				// The catch covers pickers that return no usable URI or a crop intent that cannot
				// be started.
				startPhotoZoom(data.getData());
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(SellerCompleteInfoActivity.this, "抱歉，无法上传该类图片", Toast.LENGTH_LONG).show();
			}
			break;
		// 如果是调用相机拍照时
		case CAMERA_REQUEST_CODE:
			// The camera wrote to TuierPath + userImgName only if storage was mounted when it was
			// launched, so the same check guards reading it back.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File tempFile = new File(StringOperate.TuierPath + userImgName);
				startPhotoZoom(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(SellerCompleteInfoActivity.this, "未找到存储卡，无法存储照片！",
						Toast.LENGTH_LONG).show();
			}
			break;
		// 取得裁剪后的图片
		case RESULT_REQUEST_CODE:
			if (data != null) {
				SetUserImage setUserImage = new SetUserImage();
				// SetUserImage gets the file name before it handles the crop data; the display and
				// upload below read that same path.
				setUserImage.setImageFileName(userImgName);
				setUserImage.getImageToView(data);
				ImageLoader imageLoader = ImageLoader.getInstance();
				// The local path is turned into a file URI for the image loader.
				String imageUrl = "file:/" + StringOperate.TuierPath + userImgName;
				DisplayImageOptions options = new DisplayImageOptions.Builder() // 显示图片的设置
						.showImageOnLoading(R.drawable.defaultuserimg) // 在ImageView加载过程中显示图片
						.showImageForEmptyUri(R.drawable.defaultuserimg) // image连接地址为空时
						.showImageOnFail(R.drawable.defaultuserimg) // image加载失败
						.cacheInMemory(false) // 不在内存中缓存
						.cacheOnDisk(false) // 不在磁盘中缓存
						.displayer(new RoundedBitmapDisplayer(20))
						.build();
				// Caching is off in these options, so a new crop saved under the same name is not
				// shown stale from a cache.
				imageLoader.displayImage(imageUrl, userImage, options, null);
				// The upload runs right away, so the new avatar is sent even if the user later
				// presses Skip.
				userImageSubmit();
			}
			break;
		// 籍贯
		case NativePlaceActivity.NATIVE_PLACE_REQUEST_CODE:
			// These branches read the editor's extras directly, which relies on each editor
			// returning data whenever the result is not cancelled.
			nativePlace = data.getExtras().getString("native_place");
			nativeTextView.setText(nativePlace);
			break;
		// 学历
		case EducationActivity.EDUCATION_REQUEST_CODE:
			education = data.getExtras().getString("education");
			educationTextView.setText(education);
			break;
		// 性别
		case GanderActivity.Gander_REQUEST_CODE:
			gander = data.getExtras().getString("gander");
			ganderTextView.setText(gander);
			break;
		// 描述
		case 20:
			// "desc" comes back from SellerDescribeActivity, started with the literal request code
			// 20.
			describe = data.getExtras().getString("desc");
			// Whitespace is stripped for display only; describe keeps the full text.
			String descStr = StringOperate.replaceBlank(describe);
			if (StringOperate.notNull(descStr)) {
				// More than 10 characters shows the first 9 plus "...": 12 characters become 9 and
				// "...". Exactly 10 are shown whole.
				if (descStr.length() > 10) {
					descTextView.setText(descStr.substring(0, 9) + "...");
				} else {
					descTextView.setText(descStr);
				}
			} else {
				descTextView.setText("");
			}
			break;
		default:
			break;
		}
	}

	private UserInfoShared userInfoShared; // 用户信息共享参数设置
	/**
	 * onActivityResult tells the image steps apart from the editors only by request code, so these
	 * values must stay distinct from the other codes that switch matches.
	 */
	private static final int IMAGE_REQUEST_CODE = 0; // 选择图片
	private static final int CAMERA_REQUEST_CODE = 1; // 拍照图片
	private static final int RESULT_REQUEST_CODE = 2; // 截剪图片

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points here, so a newer instance that was
		// created before this one is destroyed keeps its reference.
		if (instance == this) {
			instance = null;
		}
	}
}
