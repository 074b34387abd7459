/*
 * Keeps app-wide state that screens share through the Application object, and configures the image
 * loader once at process start. Each value is set and read through plain accessors and lives only
 * in memory for the life of the process. The album list is stored as a copy; the other values are
 * stored as passed.
 */
package com.example.tuier;

import android.app.Application;
import android.content.Context;

import com.example.item.HomeItem;
import com.example.item.SellerAlbumItem;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;

/**
 * 
 * @ClassName: TuierApplication
 * @Description: 缓存商家图片list
 */
public class TuierApplication extends Application {
	private ArrayList<SellerAlbumItem> imageList;
	private HomeItem homeItem;
	private String skills = "", skillName = "", city = "";
	private int position = 0;
	private boolean play = false;
	private double longitude, latitude;

	@Override
	public void onCreate() {
		// Called before super.onCreate so the ImageLoader singleton is ready before any screen
		// asks it for images.
		initImageLoader(getApplicationContext());
		super.onCreate();
	}

	/**
	 * Static so other code can configure the singleton with any context; LIFO order loads the most
	 * recently requested images first.
	 */
	public static void initImageLoader(Context context) {

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	public void setImageList(ArrayList<SellerAlbumItem> imageList) {
		// Stores a shallow copy, so later changes to the caller's list do not affect this one,
		// though the items are shared; a null argument throws.
		this.imageList = (ArrayList<SellerAlbumItem>) imageList.clone();
	}

	public ArrayList<SellerAlbumItem> getImageList() {
		// Returns the stored list itself, or null if setImageList has never been called.
		return imageList;
	}

	public void setHomeItem(HomeItem homeItem) {
		this.homeItem = homeItem;
	}

	public HomeItem getHomeItem() {
		return homeItem;
	}

	public void setSkills(String skills) {
		this.skills = skills;
	}

	public void setSkillName(String skillName) {
		this.skillName = skillName;
	}

	public String getSkills() {
		return skills;
	}

	public String getSkillName() {
		return skillName;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public void setPlay(boolean play) {
		this.play = play;
	}

	public boolean getPlay() {
		return play;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	/**
	 * Latitude and longitude default to 0.0 until set.
	 */
	public void setLontitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLontitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
