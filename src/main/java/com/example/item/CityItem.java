/*
 * Describes one entry of a city list, where the type decides which fields carry data. The three
 * constructors fill either a nested list of hot cities, a concrete city with id and coordinates,
 * or a first-spell heading. Fields that the chosen constructor skips stay null. The city name,
 * coordinates, hot list and location text can be replaced later through setters.
 */
package com.example.item;

import java.util.ArrayList;

public class CityItem {
	/**
	 * Entry kinds 1 to 5, each below TYPE_COUNT.
	 */
	public static final int TYPE_HOT = 1;
	public static final int TYPE_SPELL = 2;
	public static final int TYPE_CITY = 3;
	public static final int TYPE_LOCATION = 4;
	public static final int TYPE_CUSTOM = 5;
	public static final int TYPE_COUNT = 6;

	private int type;
	/**
	 * The list reference is stored as given, not copied, so later changes to the caller's list
	 * show through this item.
	 */
	private ArrayList<CityItem> hotCityList;
	private String firstSpell;
	private String city;
	private String cityId;
	/**
	 * Coordinates are kept as text and never parsed here, so whatever format the caller supplies
	 * passes through unchanged.
	 */
	private String longitude;
	private String latitude;
	private String citySpell;
	private String locationDesc;

	public CityItem(int type, ArrayList<CityItem> hotcitylist) {
		this.type = type;
		this.hotCityList = hotcitylist;
	}

	/**
	 * Concrete city entry; firstSpell and hotCityList stay null.
	 */
	public CityItem(int type, String cityid, String city, String longitude,
			String latitude) {
		this.type = type;
		this.cityId = cityid;
		this.city = city;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	/**
	 * Heading entry carrying only its first-spell text; city, id and coordinates stay null.
	 */
	public CityItem(int type, String firstspell) {
		this.type = type;
		this.firstSpell = firstspell;
	}

	public int getType() {
		return type;
	}

	public void setHotCityList(ArrayList<CityItem> hotCityList) {
		this.hotCityList = hotCityList;
	}

	public void setLocationDesc(String locationDesc) {
		this.locationDesc = locationDesc;
	}

	public ArrayList<CityItem> getHotCityList() {
		return hotCityList;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getFirstSpell() {
		return firstSpell;
	}

	public String getCitySpell() {
		return citySpell;
	}

	public String getLocationDesc() {
		return locationDesc;
	}

}
