/*
 * Lets a buyer rate a finished order as good, middle or bad, write a text comment and post both to
 * the server. initValues reads the order id, deposit, seller id, name, image path and two flags
 * from the launching Intent, fills the seller header and wires every listener. The three rating
 * listeners share the star field and the isGood/isMid/isBad flags. The text watcher enables the
 * send button once the text reaches five characters. Pressing send copies the text into
 * comment_str and runs CommentOrder, whose background POST returns a code; onPostExecute turns it
 * into a toast and, on success, closes this screen along with any live BalanceEnoughActivity
 * instance.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.my_view.CustomProgressDialog;
import com.example.shared_prefs.UserInfoShared;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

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

public class OrderCommentActivity extends Activity{
		
	private boolean if_verified;//true表示保证金服务是保证金认证的
	private boolean if_ours;//true表示卖家是本平台的
	private String order_id;
	private String deposit;
	private String seller_name;
	private String seller_img;
	private String seller_id;
	private String comment_str;
	/**
	 * Rating value sent to the server. It starts as "good" to match isGood being true, and only
	 * the three rating listeners change it, to "good", "middle" or "bad".
	 */
	private String star="good";
	
	/**
	 * Exactly one of these three flags is true at a time. Each rating listener checks its own flag
	 * first, so tapping the rating that is already selected does nothing.
	 */
	private boolean isGood=true;
	private boolean isMid=false;
	private boolean isBad=false;
	
	private TextView seller_name_text;
	private ImageView seller_img_view;
	private TextView deposit_text;
	private TextView if_verified_text;
	private TextView if_ours_text;
	private EditText comment_edit;
	private Button back;
	private RelativeLayout sellerInfo;
	private RelativeLayout good;
	private RelativeLayout mid;
	private RelativeLayout bad;
	private ImageView commentGood;
	private ImageView commentMid;
	private ImageView commentBad;
	private Button comment;
	
	/**
	 * Extra keys the launching Intent must use; initValues reads each one with the matching
	 * getString or getBoolean.
	 */
	public final static String ORDER_DEPOSIT="deposit";
	public final static String ORDER_ID="order_id";
	public final static String SELLER_ID="seller_id";
	public final static String SELLER_NAME="seller_name";
	public final static String SELLER_IMG="seller_img";
	public final static String IF_VERIFIED="if_verified";
	public final static String IF_OURS="if_ours";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_comment);
		initValues();
	}
	
	private void initValues(){
		
		// If the Intent carries no extras bundle, the exception is caught and printed. The string
		// fields then stay null and both flags stay false, and the screen still opens.
		try{
			order_id=this.getIntent().getExtras().getString(ORDER_ID);
			deposit=this.getIntent().getExtras().getString(ORDER_DEPOSIT);
			seller_id=this.getIntent().getExtras().getString(SELLER_ID);
			seller_name=this.getIntent().getExtras().getString(SELLER_NAME);
			seller_img=this.getIntent().getExtras().getString(SELLER_IMG);
			if_verified=this.getIntent().getExtras().getBoolean(IF_VERIFIED);
			if_ours=this.getIntent().getExtras().getBoolean(IF_OURS);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		seller_name_text=(TextView)findViewById(R.id.seller_name_text);
		seller_img_view=(ImageView)findViewById(R.id.seller_img);
		deposit_text=(TextView)findViewById(R.id.deposit_text);
		if_verified_text=(TextView)findViewById(R.id.if_verified);
		if_ours_text=(TextView)findViewById(R.id.if_ours);
		comment_edit=(EditText)findViewById(R.id.comment_edit);
		back=(Button)findViewById(R.id.back);
		sellerInfo=(RelativeLayout)findViewById(R.id.seller_info_layout);
		good=(RelativeLayout)findViewById(R.id.good);
		mid=(RelativeLayout)findViewById(R.id.mid);
		bad=(RelativeLayout)findViewById(R.id.bad);
		comment=(Button)findViewById(R.id.comment);
		commentGood=(ImageView)findViewById(R.id.comment_good);
		commentMid=(ImageView)findViewById(R.id.comment_mid);
		commentBad=(ImageView)findViewById(R.id.comment_bad);
		
		seller_name_text.setText(seller_name);
		deposit_text.setText("￥"+deposit);
		// The seller image is requested only when its path passes StringOperate.notNull. The path
		// is appended to the server host, and the default avatar shows while loading, on failure
		// or for an empty URI. The bitmap is drawn with 20-pixel rounded corners and cached in
		// memory and on disk.
		if(StringOperate.notNull(seller_img)){
			ImageLoader imageLoader = ImageLoader.getInstance();
			String imageUrl="http://api.shop.example"+seller_img;
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.defaultuserimg) 
			.showImageForEmptyUri(R.drawable.defaultuserimg)
			.showImageOnFail(R.drawable.defaultuserimg)	
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(20))
			.build();
			
			imageLoader.displayImage(imageUrl, seller_img_view, options, null);	
		}
		
		// Each badge is shown only when its Intent flag is true; otherwise it is set to GONE so it
		// takes no layout space.
		if(if_verified){
			if_verified_text.setVisibility(View.VISIBLE);
		}else{
			if_verified_text.setVisibility(View.GONE);
		}
		
		if(if_ours){
			if_ours_text.setVisibility(View.VISIBLE);
		}else{
			if_ours_text.setVisibility(View.GONE);
		}
		
		back.setOnClickListener(listenerBack);
		sellerInfo.setOnClickListener(listenerSellerInfo);
		good.setOnClickListener(listenerGood);
		mid.setOnClickListener(listenerMid);
		bad.setOnClickListener(listenerBad);
		comment.setOnClickListener(listenerComment);
		comment_edit.addTextChangedListener(watcherComment);
	}
	
	/**
	 * Also finishes the BalanceEnoughActivity instance when one is referenced, so leaving here
	 * does not return the user to that screen. onBackPressed and a successful post do the same.
	 */
	private OnClickListener listenerBack=new OnClickListener(){

		@Override
		public void onClick(View v) {
			if(BalanceEnoughActivity.instance!=null){
				BalanceEnoughActivity.instance.finish();
			}
			OrderCommentActivity.this.finish();
		}	
	};
	
	/**
	 * Opens the seller's home page, passing the seller id under "uid" and the name under
	 * "seller_name".
	 */
	private OnClickListener listenerSellerInfo=new OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(OrderCommentActivity.this,
					SellerHomePageActivity.class);
			intent.putExtra("uid", seller_id);
			intent.putExtra("seller_name", seller_name);
			OrderCommentActivity.this.startActivity(intent);
		}	
	};
	
	/**
	 * Selecting a rating clears the other two flags and icons. The mid and bad listeners follow
	 * the same pattern, so the icons always mirror the single true flag.
	 */
	private OnClickListener listenerGood=new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			if(!isGood){
				isGood=true;
				isMid=false;
				isBad=false;
				star="good";
				commentGood.setImageResource(R.drawable.commentselected);
				commentMid.setImageResource(R.drawable.commentnormal);
				commentBad.setImageResource(R.drawable.commentnormal);
			}
		}	
	};
	
	private OnClickListener listenerMid=new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			if(!isMid){
				isMid=true;
				isGood=false;
				isBad=false;
				star="middle";
				commentGood.setImageResource(R.drawable.commentnormal);
				commentMid.setImageResource(R.drawable.commentselected);
				commentBad.setImageResource(R.drawable.commentnormal);
			}
		}	
	};
	
	private OnClickListener listenerBad=new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			if(!isBad){
				isBad=true;
				isGood=false;
				isMid=false;
				star="bad";
				commentGood.setImageResource(R.drawable.commentnormal);
				commentMid.setImageResource(R.drawable.commentnormal);
				commentBad.setImageResource(R.drawable.commentselected);
			}
		}	
	};
	
	/**
	 * Reads the text on the UI thread before the task starts, so doInBackground works from a plain
	 * string instead of the EditText.
	 */
	private OnClickListener listenerComment=new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			comment_str=comment_edit.getText().toString();
			new CommentOrder().execute("");
		}	
	};
	
	private TextWatcher watcherComment=new TextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// For example, four characters keep the button disabled, a fifth enables it, and
			// deleting back to four disables it again. Length counts UTF-16 chars, so each Chinese
			// character counts as one.
			if(5<=comment_edit.getText().toString().length()){
				comment.setEnabled(true);
			}else{
				comment.setEnabled(false);
			}
		}
	};
	
	/**
	 * Posts the comment and reports the outcome as an Integer code. Code 1 means the server
	 * accepted it. Code 2 means the server refused, with its message in errorMessage. Code 3 means
	 * any exception was thrown while sending or parsing.
	 */
	class CommentOrder extends AsyncTask<String, String, Integer> {
		/**
		 * A new dialog is created with each task. It is made non-cancelable so the user waits for
		 * the result.
		 */
		CustomProgressDialog progress_il = new CustomProgressDialog(
				OrderCommentActivity.this);
		private String errorMessage;
		
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabled while the request runs so a second tap cannot send the comment twice;
			// onPostExecute enables it again.
			comment.setEnabled(false);
			progress_il.setCancelable(false);
			progress_il.show();
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			HttpClient httpClient = new DefaultHttpClient();
			List<BasicNameValuePair> list = new LinkedList<BasicNameValuePair>();
			String url = "https://api.shop.example/api1/personal/comment_order";

			HttpPost postMethod = new HttpPost(url);
			HttpResponse response = null;
			// The text goes through StringOperate.replaceBlank before sending; the watcher's
			// five-character check was made on the text before this step.
			comment_str=StringOperate.replaceBlank(comment_str);
			// Form fields are the session id read through UserInfoShared, the message, the star
			// value and the order id, encoded as UTF-8.
			list.add(new BasicNameValuePair("sessionid", new UserInfoShared(OrderCommentActivity.this).getSessionId()));
			list.add(new BasicNameValuePair("message", comment_str));
			list.add(new BasicNameValuePair("star", star));
			list.add(new BasicNameValuePair("order_id", order_id));
			try {
				postMethod.setEntity(new UrlEncodedFormEntity(list, "utf-8"));

				response = httpClient.execute(postMethod);// 执行POST方法
				response.getStatusLine().getStatusCode(); // 获取响应码
				String result = EntityUtils.toString(response.getEntity(),"utf-8");// httpEntity对象转换成字符串
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject info = (JSONObject) jsonParser.nextValue();
				// The reply must be a JSON object with a boolean "success"; when it is false,
				// "msg" becomes the toast text. A reply that is not an object, or lacks either
				// key, throws and ends up as code 3.
				if (info.getBoolean("success")) {
					return 1;
				} else {
					errorMessage = info.getString("msg");
					return 2;
				}
			} catch (Exception e) {
				return 3;
			} finally {
				// Runs on every path, including after each return, and shuts down the client's
				// connections.
				httpClient.getConnectionManager().shutdown();
			}
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Re-enabled for every outcome, so a refused or failed post can be sent again.
			comment.setEnabled(true);
			progress_il.cancel();
			switch (result) {
			case 1:
				Toast.makeText(OrderCommentActivity.this, "评论成功！", Toast.LENGTH_LONG).show();
				if(BalanceEnoughActivity.instance!=null){
					BalanceEnoughActivity.instance.finish();
				}
				OrderCommentActivity.this.finish();
				break;
			case 2:
				Toast.makeText(OrderCommentActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(OrderCommentActivity.this, "服务器连接失败！", Toast.LENGTH_LONG).show();
				break;
			}

		}
	}
	
	/**
	 * Behaves like the back button: it also finishes BalanceEnoughActivity when an instance
	 * exists, instead of the default back handling.
	 */
	@Override
	public void onBackPressed() {
		if(BalanceEnoughActivity.instance!=null){
			BalanceEnoughActivity.instance.finish();
		}
		finish();
	}
}
