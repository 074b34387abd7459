/*
 * Lets a seller edit a text self-description and optionally attach a voice clip, then sends both
 * to the server. initValues reads the session id from the "userInfo" preferences and the current
 * description from the "desc" extra, then wires the listeners. Holding the record button starts an
 * AudioRecorder2Mp3Util and a ChangeProgress task. Releasing the button clears the shared
 * isRunning flag, which ends the task's loop; the task then stops the recorder, converts the
 * recording to sound.mp3 and switches the button to playback. On complete, voiceSubmit uploads the
 * clip only if a recording finished, and DescribeSubmit always posts the text; each success
 * returns "desc" to the caller under RESULT_CODE.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.AudioRecorder2Mp3Util;
import com.example.etc.StringOperate;
import com.example.my_view.LoadingBar;
import com.example.my_view.RoundProgressBar;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 卖家重写个人介绍
 */
public class SellerDescribeActivity extends Activity {
	/**
	 * Set as the result code on every exit: back with an empty "desc", and each successful
	 * submission with the trimmed description.
	 */
	public static final int RESULT_CODE = 20;
	private Rect rect;
	private int rootInvisibleHeight;
	/**
	 * Longest recording, in whole seconds; each second is ten progress steps of 100 ms, so a
	 * full-length recording ends at progress 300.
	 */
	private final int TIME = 30;
	private final String NULL = "null";
	/**
	 * Folder holding sound.raw and sound.mp3; initValues creates it if it is missing.
	 */
	private final String VoicePath = StringOperate.TuierPath + "upload/user_voice";
	/** 循环的标志位 */
	private boolean isRunning = true;
	/** 是否初次录音的标志位，或者说是重新录音的标记 */
	private boolean isRecord = true;
	/**
	 * Replaced by a fresh instance on each press of the record button, and set to null by
	 * ChangeProgress once that instance has finished.
	 */
	private AudioRecorder2Mp3Util audioRecorder = null;
	/** 是否要清除之前的文件 */
	private boolean canClean = false;
	private String describe;
	private MediaPlayer mp;
	private RoundProgressBar circalImageView;
	private TextView timeTextView, recordPlayTextView;
	private ImageView recordImageView, clear;
	private File soundFile;
	private SharedPreferences sharedPreferences;
	private String sessionid;
	private RelativeLayout rootLayout, describeVoiceLayout;
	private EditText describeEditText;
	private Button back, complete, reRecord;
	private LoadingBar loadingBar;
	private HttpHandler<String> httpHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_describe);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("卖家自我介绍");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("卖家自我介绍");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}


	/**
	 * Expects the starting intent to carry an extras bundle, because getExtras() is dereferenced
	 * directly.
	 */
	private void initValues() {
		File voiceFile = new File(VoicePath);
		sharedPreferences = getSharedPreferences("userInfo", 0);
		sessionid = sharedPreferences.getString("sessionid", "");
		describe = getIntent().getExtras().getString("desc");
		soundFile = new File(VoicePath + "/sound.mp3");
		loadingBar = (LoadingBar) findViewById(R.id.loading_bar);
		rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		describeVoiceLayout = (RelativeLayout) findViewById(R.id.describe_voice_layout);
		back = (Button) findViewById(R.id.back);
		describeEditText = (EditText) findViewById(R.id.describe_edit);
		timeTextView = (TextView) findViewById(R.id.time_text);
		recordPlayTextView = (TextView) findViewById(R.id.record_play_text);
		recordImageView = (ImageView) findViewById(R.id.record);
		circalImageView = (RoundProgressBar) findViewById(R.id.circal_anim);
		reRecord = (Button) findViewById(R.id.re_record);
		clear = (ImageView) findViewById(R.id.clear);
		complete = (Button) findViewById(R.id.complete);
		// Creates the folder before any recorder or MediaPlayer is pointed at files inside it.
		if (!voiceFile.exists()) {
			voiceFile.mkdirs();
		}
		// Prefills the old text with the cursor at its end, and shows the clear icon the same way
		// the text watcher would.
		if (StringOperate.notNull(describe)) {
			describeEditText.setText(describe);
			describeEditText.setSelection(describe.length());
			clear.setVisibility(View.VISIBLE);
		}
		audioRecorder = new AudioRecorder2Mp3Util(null, VoicePath + "/sound.raw", VoicePath + "/sound.mp3");
		loadingBar.setBackground(0);
		loadingBar.cancel();
		back.setOnClickListener(listenerBack);
		describeEditText.addTextChangedListener(watcherEdit);
		clear.setOnClickListener(listenerClear);
		// One view carries both listeners; listenerRecord returns true for most events and so
		// consumes them, and taps reach listenerPlay only after ChangeProgress detaches it.
		recordImageView.setOnTouchListener(listenerRecord);
		recordImageView.setOnClickListener(listenerPlay);
		reRecord.setOnClickListener(listenerReRecord);
		complete.setOnClickListener(listenerComplete);
	}

	/**
	 * Leaving this way reports an empty description rather than the edited text.
	 */
	private OnClickListener listenerBack = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.putExtra("desc", "");
			setResult(RESULT_CODE, intent);
			finish();
		}
	};
	
	private TextWatcher watcherEdit = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
			String desc = describeEditText.getText().toString();
			if (StringOperate.notNull(desc)) {
				clear.setVisibility(View.VISIBLE);
			} else {
				clear.setVisibility(View.GONE);
			}
		}
	};

	private OnClickListener listenerClear = new OnClickListener() {

		@Override
		public void onClick(View v) {
			describeEditText.setText("");
			clear.setVisibility(View.GONE);
		}
	};

	private OnTouchListener listenerRecord = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (R.id.record == v.getId()) {
				// Releasing the button only clears isRunning; ChangeProgress sees this and does
				// the stopping and conversion on its own thread.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isRecord) {
						isRunning = false;
						recordImageView.setImageResource(R.drawable.record_normal);
						return false;
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (isRecord) {
						recordImageView.setImageResource(R.drawable.record);
						try {
							if (!soundFile.exists()) {
								soundFile.createNewFile();
							}
							// canClean is false for the first press and after a re-record, so
							// older files are cleaned only when an earlier press in this session
							// started a recording.
							if (canClean) {
								audioRecorder.cleanFile(3);
							}
							audioRecorder = new AudioRecorder2Mp3Util(null, VoicePath + "/sound.raw", VoicePath + "/sound.mp3");
							audioRecorder.startRecording();
							canClean = true;
							// Set before the task starts so its while loop runs at least one pass.
							isRunning = true;
							new ChangeProgress().execute("");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return true;
		}
	};

	private OnClickListener listenerComplete = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Taken before either request starts, so both submissions and the returned extra use
			// the same text.
			describe = describeEditText.getText().toString();
			loadingBar.setVisibility(View.VISIBLE);
			// isRecord is false only after a recording produced sound.mp3; without one, only the
			// text is submitted.
			if (!isRecord) {
				voiceSubmit();
			}
			new DescribeSubmit().execute("");
		}
	};

	/** 更换进度条 */
	private class ChangeProgress extends AsyncTask<String, Integer, Boolean> {
		private int time = 0;
		/**
		 * Captured when the task is created, so stop, convert and close act on the recorder this
		 * press started, even if the field is replaced meanwhile.
		 */
		private final AudioRecorder2Mp3Util recorder = audioRecorder;

		@Override
		protected Boolean doInBackground(String... arg0) {
			int progress = 0;
			// Each outer pass is one second. For example, releasing after 2.5 s exits with time 3
			// and progress 30, because the third pass finishes its remaining steps without
			// sleeping.
			while (isRunning && time < TIME) {
				time++;
				for (int i = 0; i < 10; i++) {
					progress++;
					circalImageView.setProgress(progress);
					try {
						// Once isRunning is false the sleep is skipped, so the rest of the current
						// second completes at once.
						if (isRunning) {
							Thread.sleep(100);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				publishProgress(time);
			}
			// Runs off the UI thread: stop and convert to mp3, then cleanFile(1) and close.
			recorder.stopRecordingAndConvertFile();
			recorder.cleanFile(1);
			recorder.close();
			// Clears the field only if no newer recorder has replaced it.
			if (audioRecorder == recorder) {
				audioRecorder = null;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (TIME >= values[0]) {
				timeTextView.setText("录音时间" + time + "秒");
			} else {
				recordPlayTextView.setText("点击播放");
				if (audioRecorder != null) {
					audioRecorder.close();
					audioRecorder = null;
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				recordImageView.setImageResource(R.drawable.record_normal);
				recordPlayTextView.setText("点击播放");
				// Playback and upload are enabled only if the mp3 exists; the touch listener is
				// removed so a second recording requires re-record.
				if (soundFile != null && soundFile.exists()) {
					isRecord = false;
				}
				recordImageView.setOnTouchListener(null);
			}
		}
	}

	private OnClickListener listenerPlay = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Toggles playback: a tap while playing stops and releases the player, and any other
			// tap releases the old player and plays soundFile from the start.
			if (!isRecord) {
				if (mp != null && mp.isPlaying()) {
					mp.stop();
					mp.release();
					mp = null;
				} else {
					if (mp != null) {
						mp.release();
					}
					mp = new MediaPlayer();
					try {
						mp.setDataSource(soundFile.getAbsolutePath());
						mp.prepare();
						mp.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private OnClickListener listenerReRecord = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Returns the screen to the hold-to-record state and deletes both the raw file and the
			// mp3, so the next recording starts from empty files.
			isRecord = true;
			canClean = false;
			if (mp != null && mp.isPlaying()) {
				mp.stop();
				mp.release();
				mp = null;
			}
			recordPlayTextView.setText("按住录音");
			recordImageView.setOnTouchListener(listenerRecord);
			timeTextView.setText("录音时间0秒");
			circalImageView.setProgress(0);
			File file = new File(VoicePath + "/sound.raw");
			if (file.exists()) {
				file.delete();
			}
			File file1 = new File(VoicePath + "/sound.mp3");
			if (file1.exists()) {
				file1.delete();
			}
		}
	};

	/**
	 * 上传自我介绍
	 */
	private void voiceSubmit() {
		// Sends a multipart POST through xUtils with the mp3 and the session id. On success, the
		// local file is moved to the server-given path and the activity finishes; any failure
		// shows a toast and leaves the screen open.
		HttpUtils http = new HttpUtils();
		String url = "https://d.app.example/api1/seller/add_voice";
		RequestParams params = new RequestParams();
		params.addBodyParameter("voice", soundFile);
		params.addBodyParameter("sessionid", sessionid);
		httpHandler = http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				loadingBar.show();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				if (isUploading) {
					System.out.println(current + " / " + total);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					if (info.getBoolean("success")) {
						Intent intent = new Intent();
						// The "data" field is itself a JSON string, so it is parsed a second time
						// to reach voice_path.
						JSONTokener voiceTokener = new JSONTokener(info.getString("data"));
						JSONObject voiceInfo = (JSONObject) voiceTokener.nextValue();
						File destinationFile = new File(VoicePath + voiceInfo.getString("voice_path"));
						loadingBar.cancel();
						// The rename is done only when the resolved target stays under the voice
						// folder. For example, a voice_path of "/../x" resolves outside the folder
						// and the file is not moved.
						if (isInVoiceFolder(destinationFile)) {
							soundFile.renameTo(destinationFile);
						}
						intent.putExtra("desc", describe);
						setResult(RESULT_CODE, intent);
						finish();
					} else {
						showError(info.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showError("网络不给力！");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				showError("网络不给力！");
			}

			private void showError(String error) {
				loadingBar.cancel();
				Toast.makeText(SellerDescribeActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Compares canonical paths, which resolves ".." and links. Adding a trailing separator to the
	 * base means a sibling such as "user_voice2" does not match "user_voice". An IOException here
	 * is caught by onSuccess and shown as the network error.
	 */
	private boolean isInVoiceFolder(File file) throws IOException {
		String base = new File(VoicePath).getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private class DescribeSubmit extends AsyncTask<String, String, Integer> {
		private String errorMessage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			// The trimmed text is what is sent and also what onPostExecute returns in "desc".
			describe = describe.trim();
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("sessionid", sessionid));
			params.add(new BasicNameValuePair("describe", describe));
			String baseUrl = "https://d.app.example/api1/seller/add_describe";
			HttpPost postMethod = new HttpPost(baseUrl);
			HttpClient httpClient = new DefaultHttpClient();
			try {
				postMethod.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse response = httpClient.execute(postMethod);
				response.getStatusLine().getStatusCode();
				String result = EntityUtils.toString(response.getEntity(), "utf-8");
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject info = (JSONObject) jsonParser.nextValue();
				// Result codes: 1 means success, 2 means the server replied with success false and
				// a msg, and 3 means any exception, including network, parsing, or a reply that is
				// not a JSON object.
				if (info.getBoolean("success")) {
					return 1;
				} else {
					errorMessage = info.getString("msg");
					return 2;
				}
			} catch (Exception e) {
				return 3;
			} finally {
				// Runs on every path, including the early returns.
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 1:
				Intent intent = new Intent();
				intent.putExtra("desc", describe);
				setResult(RESULT_CODE, intent);
				finish();
				break;
			case 2:
				Toast.makeText(SellerDescribeActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(SellerDescribeActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			}

		}
	}


	@Override
	public void onBackPressed() {
		// Behaves like the back button: it returns an empty description.
		Intent intent = new Intent();
		intent.putExtra("desc", "");
		setResult(RESULT_CODE, intent);
		finish();
	}
}
