/*
 * Lists the phone's contacts that have a number, lets the user narrow them with a search box and
 * tick some, then sends the ticked ones to SendMessageActivity. loadContexts fills contextList
 * once; showList starts as a copy of it and is rebuilt from it on every edit of the search text.
 * Taps toggle entries in selectedList. ContextAdapter draws from showList and selectedList
 * directly, so each handler that changes them calls notifyDataSetChanged. All three lists share
 * the same map objects, and membership is tested with HashMap equality.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Recommend the app to friends: lists the phone's contacts (searchable by name or number), lets
 * the user tick some, and hands them to SendMessageActivity as "list", maps with context_name and
 * context_num.
 */
public class RecommendActivity extends Activity {
	/**
	 * Filled once by loadContexts and not changed after; the search always filters from this full
	 * list.
	 */
	private ArrayList<HashMap<String, String>> contextList;   //所有联系人
	/**
	 * List positions from the ListView index into this list, not into contextList.
	 */
	private ArrayList<HashMap<String, String>> showList;      //搜索后显示的联系人
	/**
	 * contains and remove use HashMap equality, so two contacts with the same name and number
	 * count as one selection.
	 */
	private ArrayList<HashMap<String, String>> selectedList;  //选中的联系人

	private Button back;
	private Button recommend;
	private Button clear;
	private EditText contextEdit;
	private ListView contextListView;
	private ContextAdapter contextAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		initValues();
	}

	private void initValues() {
		contextList = new ArrayList<HashMap<String, String>>();
		showList = new ArrayList<HashMap<String, String>>();
		selectedList = new ArrayList<HashMap<String, String>>();

		back = (Button) findViewById(R.id.back);
		recommend = (Button) findViewById(R.id.recommend);
		clear = (Button) findViewById(R.id.clear_button);
		contextEdit = (EditText) findViewById(R.id.context_edit);
		contextListView = (ListView) findViewById(R.id.context_list);

		// Must run before showList is copied and the adapter is set, or the list starts empty
		// until the first search edit.
		loadContexts();
		showList.addAll(contextList);
		contextAdapter = new ContextAdapter();
		contextListView.setAdapter(contextAdapter);

		back.setOnClickListener(listenerBack);
		recommend.setOnClickListener(listenerRecommend);
		clear.setOnClickListener(listenerClear);
		contextEdit.addTextChangedListener(watcherSearch);
		contextListView.setOnItemClickListener(listenerItem);
	}

	/**
	 * 读取通讯录中有号码的联系人，按姓名排序
	 */
	private void loadContexts() {
		Cursor cursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		// No contacts provider gives no cursor and an empty list.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			// Strips spaces and dashes so number search matches digits only, e.g. "138 0000-0001"
			// becomes "13800000001".
			String num = cursor.getString(1).replace(" ", "").replace("-", "");
			String name = cursor.getString(0);
			HashMap<String, String> map = new HashMap<String, String>();
			// a contact without a name goes by its number
			map.put("context_name", name != null ? name : num);
			map.put("context_num", num);
			contextList.add(map);
		}
		// The cursor is closed only after every row is read.
		cursor.close();
	}

	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};

	private View.OnClickListener listenerClear = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Setting empty text fires afterTextChanged, which refills showList with every contact
			// and hides this button.
			contextEdit.setText("");
		}
	};

	private View.OnClickListener listenerRecommend = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// SendMessageActivity needs at least one contact.
			if (selectedList.size() == 0) {
				Toast.makeText(RecommendActivity.this, "请选择联系人", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(RecommendActivity.this, SendMessageActivity.class);
			// An ArrayList of HashMaps is Serializable, so the list goes as one Serializable
			// extra.
			intent.putExtra("list", selectedList);
			startActivity(intent);
		}
	};

	private AdapterView.OnItemClickListener listenerItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// The position is read from showList, so a tap after a search picks the filtered
			// entry.
			HashMap<String, String> map = showList.get(position);
			if (selectedList.contains(map)) {
				selectedList.remove(map);
			} else {
				selectedList.add(map);
			}
			// Redraws the rows so the check icon follows the toggle.
			contextAdapter.notifyDataSetChanged();
		}
	};

	private TextWatcher watcherSearch = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// An empty key matches every contact, because contains("") is always true.
			String key = s.toString().trim();
			showList.clear();
			for (HashMap<String, String> map : contextList) {
				// A plain, case-sensitive substring test on either the name or the number.
				if (map.get("context_name").contains(key) || map.get("context_num").contains(key)) {
					showList.add(map);
				}
			}
			clear.setVisibility(key.length() > 0 ? View.VISIBLE : View.GONE);
			contextAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Reads showList and selectedList on every call and keeps no copy of them.
	 */
	class ContextAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return showList.size();
		}

		@Override
		public Object getItem(int position) {
			return showList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// When a row is recycled, this new holder is replaced by the one stored in the view's
			// tag.
			ContextHolder holder = new ContextHolder();
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.context_item, null);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.context_name);
				holder.numTextView = (TextView) convertView.findViewById(R.id.context_num);
				holder.checkImageView = (ImageView) convertView.findViewById(R.id.check);
				convertView.setTag(holder);
			} else {
				holder = (ContextHolder) convertView.getTag();
			}
			HashMap<String, String> map = showList.get(position);
			holder.nameTextView.setText(map.get("context_name"));
			holder.numTextView.setText(map.get("context_num"));
			// Both icons are set on every bind, so a recycled row never keeps the previous
			// contact's tick.
			holder.checkImageView.setImageResource(
					selectedList.contains(map) ? R.drawable.selected : R.drawable.select);
			return convertView;
		}
	}

	class ContextHolder {
		public TextView nameTextView;
		public TextView numTextView;
		public ImageView checkImageView;
	}
}
