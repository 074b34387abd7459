/*
 * Lets a seller enter a price and choose a billing unit, checks both, sends them to the server,
 * and returns them to the calling screen when the server accepts them. initValues reads the
 * starting price and unit from the launching Intent's extras and reads sessionid from the
 * "userInfo" preferences. Tapping the unit row opens HowPriceActivity, and its result replaces
 * howPrice. The complete button checks both values and a minimum of 1, then runs PriceSubmit off
 * the main thread. Its onPostExecute either finishes with SET_PRICE_RESULT_CODE and the values or
 * shows a toast.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.StringOperate;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * 填写收费页面
 */
public class SetPriceActivity extends Activity {

	/**
	 * Result code handed to setResult, with "price" and "how_price" extras, once the server
	 * accepts the price.
	 */
	public static final int SET_PRICE_RESULT_CODE = 4;

	private String sessionid;
	private SharedPreferences sharedPreferences;

	private EditText priceEditText;
	private TextView howPriceTextView;
	private Button backButton;
	private Button completeButton;
	private RelativeLayout howPriceRelativeLayout;

	// 定价的东西
	private String price;
	/**
	 * Unit key that priceUnit maps to a label ("hour", "minute", "count", "start"); set from the
	 * launching extras and replaced by HowPriceActivity's result.
	 */
	private String howPrice;

	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener listenerComplete = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Read at click time, so the submitted price is the field's current text, not the
			// value passed in the extras.
			price = priceEditText.getText().toString();
			// One builder serves all three checks; only the title differs, and each failed check
			// returns before anything is submitted.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					SetPriceActivity.this);
			alertDialog.setIcon(R.drawable.tuier);
			alertDialog.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			if (!StringOperate.notNull(price)) {// 没有填写价格
				alertDialog.setTitle("请填写定价");
				alertDialog.show();
				return;
			}
			if (!StringOperate.notNull(howPrice)) {
				alertDialog.setTitle("请填写计费单位");
				alertDialog.show();
				return;
			}
			// Price must parse as an integer of at least 1; for example "0" stops here and "5"
			// passes.
			if (1 > Integer.valueOf(price)) {
				alertDialog.setTitle("定价需大于一元");
				alertDialog.show();
				return;
			}
			// The argument is never read; the task uses the activity's price, howPrice and
			// sessionid fields.
			new PriceSubmit().execute("");
		}
	};
	private View.OnClickListener listenerHowPrice = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SetPriceActivity.this,
					HowPriceActivity.class);
			// Request code 1 is not checked in onActivityResult, which branches only on the result
			// code.
			startActivityForResult(intent, 1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_price);
		initValues();
	}

	void initValues() {
		// getExtras() must return a bundle, so the launching Intent has to carry extras.
		price = getIntent().getExtras().getString("price");
		howPrice = getIntent().getExtras().getString("how_price");

		sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Falls back to an empty string when no session has been saved, and that value is sent as
		// it is.
		sessionid = sharedPreferences.getString("sessionid", "");

		backButton = (Button) findViewById(R.id.back);
		completeButton = (Button) findViewById(R.id.complete);
		howPriceRelativeLayout = (RelativeLayout) findViewById(R.id.how_price);
		howPriceTextView = (TextView) findViewById(R.id.how_price_text);
		priceEditText = (EditText) findViewById(R.id.price_text);
		// Passes null text when howPrice is missing or not one of the four known keys.
		howPriceTextView.setText(priceUnit(howPrice));
		if (StringOperate.notNull(price)) {// 有价格,自动填下
			priceEditText.setText(price);
			priceEditText.setSelection(price.length());
		}

		backButton.setOnClickListener(listenerBack);
		completeButton.setOnClickListener(listenerComplete);
		howPriceRelativeLayout.setOnClickListener(listenerHowPrice);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any other result code, such as a cancelled pick, leaves howPrice and the label
		// unchanged.
		switch (resultCode) {
		case HowPriceActivity.HOWPRICE_RESULT_CODE:
			howPrice = data.getExtras().getString("howPrice");
			howPriceTextView.setText(priceUnit(howPrice));
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Maps a unit key to its display label and returns null for null or any other key.
	 */
	private String priceUnit(String howPrice) {
		String priceUnit = null;
		if ("hour".equals(howPrice)) {
			priceUnit = "每小时";
		} else if ("minute".equals(howPrice)) {
			priceUnit = "每分钟";
		} else if ("count".equals(howPrice)) {
			priceUnit = "每次";
		} else if ("start".equals(howPrice)) {
			priceUnit = "起步";
		}
		return priceUnit;
	}

	private class PriceSubmit extends AsyncTask<String, String, Integer> {

		private String errorMessage;

		/**
		 * Returns 1 when the server reports success, 2 when it reports failure (its "msg" is kept
		 * in errorMessage), and 3 when the request, the read or the JSON parse throws.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			String urlGet = "https://service.example/api1/seller/set_service?sessionid="
					+ sessionid
					+ "&price="
					+ price
					+ "&how_price="
					+ howPrice;
			HttpGet getMethod = new HttpGet(urlGet);
			HttpClient httpClient = new DefaultHttpClient();
			try {
				// 取得HttpResponse
				HttpResponse responseGet = httpClient.execute(getMethod);
				String result = EntityUtils.toString(
						responseGet.getEntity(), "utf-8");
				JSONTokener jsonParser = new JSONTokener(result);
				// If the body's top-level value is not a JSON object, the cast throws, the catch
				// handles it, and the method returns 3.
				JSONObject info = (JSONObject) jsonParser.nextValue();
				if (info.getBoolean("success")) {// 定价成功
					return 1;
				} else {// 定价失败
					errorMessage = info.getString("msg");
					return 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 3;// 没连上服务器
			} finally {
				// Runs on every path, so the client's connections are released after each request.
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Runs on the main thread, where the toast and finish calls need to happen.
			switch (result) {
			case 1:
				Intent intent = new Intent();
				intent.putExtra("price", price);
				intent.putExtra("how_price", howPrice);
				// The caller receives exactly the strings that were submitted.
				setResult(SET_PRICE_RESULT_CODE, intent);
				SetPriceActivity.this.finish();
				break;
			case 2:
				Toast.makeText(SetPriceActivity.this, errorMessage,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(SetPriceActivity.this, "连接服务器失败",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
