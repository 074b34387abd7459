/*
 * Builds a city picker list from CityItem entries of five kinds: a hot-cities grid, the located
 * city, a custom location description, first-spell headers and plain city rows. Each kind has its
 * own layout and a holder kept as the row tag. Choosing a hot city sends a Message with arg1 set
 * to 1 and a Bundle holding city, longitude and latitude to the handler given at construction.
 */
package com.example.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.item.CityItem;
import com.example.my_view.NoScrollGridView;
import com.example.tuier.R;

import java.util.ArrayList;

public class CityAdapter extends BaseAdapter {

	private Activity activity;
	private Handler handler;
	private ArrayList<CityItem> list;

	public CityAdapter(Activity activity, Handler handler,
			ArrayList<CityItem> list) {
		this.activity = activity;
		this.handler = handler;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null && position < list.size() ? list.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * ListView needs every type to be below CityItem.TYPE_COUNT to recycle rows by type.
	 */
	@Override
	public int getItemViewType(int position) {
		return list != null && position < list.size() ? list.get(position)
				.getType() : super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return CityItem.TYPE_COUNT;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The type is read straight from the list rather than through getItemViewType, so the list
		// must be non-null and the position in range.
		int type = list.get(position).getType();
		switch (type) {
		case CityItem.TYPE_HOT:
			HotCityHolder hotCityHolder = new HotCityHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.city_hot_item, null);
				hotCityHolder.hotCityGridView = (NoScrollGridView) convertView
						.findViewById(R.id.hot_city_grid);
				convertView.setTag(hotCityHolder);
			} else {
				hotCityHolder = (HotCityHolder) convertView.getTag();
			}
			// The nested grid gets a new HotCityAdapter on every bind, built from the hot-city
			// list carried by this item.
			ArrayList<CityItem> cityHotList = list.get(position)
					.getHotCityList();
			HotCityAdapter adapter = new HotCityAdapter(activity, cityHotList);
			hotCityHolder.hotCityGridView.setAdapter(adapter);
			hotCityHolder.hotCityGridView
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							// arg2 is the tapped grid cell, used as an index into this row's
							// hot-city list; the outer position is captured as final so the
							// listener reads the right row.
							CityItem cityItem = list.get(position)
									.getHotCityList().get(arg2);
							String cityGet = cityItem.getCity();
							String longitudeGet = cityItem.getLongitude();
							String latitudeGet = cityItem.getLatitude();
							Bundle bundle = new Bundle();
							bundle.putString("city", cityGet);
							bundle.putString("longitude", longitudeGet);
							bundle.putString("latitude", latitudeGet);
							Message msg = new Message();
							// The message carries arg1 = 1 and the choice under the Bundle keys
							// city, longitude and latitude, and sendMessage queues it on the
							// handler's thread.
							msg.arg1 = 1;
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
					});
			break;

		case CityItem.TYPE_LOCATION:
			CityLocationHolder cityLocationHolder = new CityLocationHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.city_location_item, null);
				cityLocationHolder.cityLocationTextView = (TextView) convertView
						.findViewById(R.id.local_address_text);
				convertView.setTag(cityLocationHolder);
			} else {
				cityLocationHolder = (CityLocationHolder) convertView.getTag();
			}
			// The location row always shows the city of element 0, whatever its position, so the
			// located-city item is expected first in the list.
			cityLocationHolder.cityLocationTextView.setText(list.get(0)
					.getCity());
			break;

		case CityItem.TYPE_CUSTOM:
			CustomLocationHolder customLocationHolder = new CustomLocationHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.city_custom_location_item, null);
				customLocationHolder.locationDescTextView = (TextView) convertView
						.findViewById(R.id.location_text);
				convertView.setTag(customLocationHolder);
			} else {
				customLocationHolder = (CustomLocationHolder) convertView
						.getTag();
			}
			// Likewise the custom row reads its description from element 1, so that entry is
			// expected second.
			customLocationHolder.locationDescTextView.setText(list.get(1)
					.getLocationDesc());
			break;

		case CityItem.TYPE_SPELL:
			FirstSpell firstSpell = new FirstSpell();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.city_first_spell_item, null);
				firstSpell.firstSpellTextView = (TextView) convertView
						.findViewById(R.id.first_spell_text);
				convertView.setTag(firstSpell);
			} else {
				firstSpell = (FirstSpell) convertView.getTag();
			}
			// Header rows show the item's first-spell text, and each TYPE_CITY row shows only its
			// city name.
			firstSpell.firstSpellTextView.setText(list.get(position)
					.getFirstSpell());
			break;

		case CityItem.TYPE_CITY:
			CityHolder cityHolder = new CityHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.city_item, null);
				cityHolder.cityTextView = (TextView) convertView
						.findViewById(R.id.city_text);
				convertView.setTag(cityHolder);
			} else {
				cityHolder = (CityHolder) convertView.getTag();
			}
			cityHolder.cityTextView.setText(list.get(position).getCity());
			break;
		}
		return convertView;
	}

	/**
	 * Each holder caches the single child view of one layout and is stored as that row's tag for
	 * reuse.
	 */
	class FirstSpell {
		public TextView firstSpellTextView;
	}

	class CityHolder {
		public TextView cityTextView;
	}

	class HotCityHolder {
		public NoScrollGridView hotCityGridView;
	}

	class CityLocationHolder {
		public TextView cityLocationTextView;
	}

	class CustomLocationHolder {
		public TextView locationDescTextView;
	}
}
