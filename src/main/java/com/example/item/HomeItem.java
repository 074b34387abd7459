/*
 * Models one row of a home listing: either a full seller profile or a placeholder row that carries
 * only a message. The short constructor sets type and msg and leaves every profile field null; the
 * long constructor fills the profile and leaves msg null. After construction only data, runAnim
 * and progress can change, so these three hold per-row state that may vary while the profile stays
 * fixed.
 */
package com.example.item;

public class HomeItem {
	/**
	 * Row kinds 1 to 5, each below TYPE_COUNT.
	 */
	public static final int TYPE_SELLER = 1;
	public static final int TYPE_NULL = 2;
	public static final int TYPE_BLANK = 3;
	public static final int TYPE_MORE = 4;
	public static final int TYPE_HOT = 5;
	public static final int TYPE_COUNT = 6;

	/**
	 * Fixed message strings, one for a network failure and one for an end-of-list notice; nothing
	 * in this class ties either of them to a row type.
	 */
	public static final String ERRER_INTERNET = "抱歉，您的网络不给力";
	public static final String NO_MORE_SELLER = "没有更多了";
	/**
	 * Per-row mutable state: runAnim starts false and progress starts as the text "0" rather than
	 * null, so readers get a value before any setter runs.
	 */
	private boolean runAnim = false;
	private String progress = "0";
	private int type;
	private String msg;
	private String uid;
	private String mobile;
	private String nickName;
	private String img;
	private String voice;
	private String age;
	private String price;
	private String howPrice;
	private String gander;
	private String serviceCount;
	private String goodRate;
	private String describe;
	private String birthday;
	private String province;
	private String location;
	private String locationDesc;
	private String createTime;
	private String skills;
	private String skillsColor;
	private String distance;
	/**
	 * Plain booleans, so a placeholder row built by the short constructor reports both flags as
	 * false.
	 */
	private boolean ifVerified;
	private boolean ifOurs;
	private String data;

	/**
	 * Placeholder row: only type and msg are set.
	 */
	public HomeItem(int type, String msg) {
		this.type = type;
		this.msg = msg;
	}

	/**
	 * Stores all 23 arguments exactly as given, with no parsing or checks; numbers such as price,
	 * age and distance stay strings. Twenty of the parameters are Strings in a fixed order, so
	 * swapping two of them still compiles and silently puts values in the wrong fields.
	 */
	public HomeItem(int type, String uid, String mobile, String nickName,
			String img, String voice, String age, String price,
			String howPrice, String gander, String serviceCount,
			String goodRate, String describe, String birthday,
			String province, String location, String locationDesc,
			String createTime, String skills, String skillsColor,
			String distance, boolean ifVerified, boolean ifOurs) {
		this.type = type;
		this.uid = uid;
		this.mobile = mobile;
		this.nickName = nickName;
		this.img = img;
		this.voice = voice;
		this.age = age;
		this.price = price;
		this.howPrice = howPrice;
		this.gander = gander;
		this.serviceCount = serviceCount;
		this.goodRate = goodRate;
		this.describe = describe;
		this.birthday = birthday;
		this.province = province;
		this.location = location;
		this.locationDesc = locationDesc;
		this.createTime = createTime;
		this.skills = skills;
		this.skillsColor = skillsColor;
		this.distance = distance;
		this.ifVerified = ifVerified;
		this.ifOurs = ifOurs;
	}
	
	/**
	 * data starts null under both constructors and is the only profile-side field that can be set
	 * after construction.
	 */
	public void setData(String data){
		this.data = data;
	}
	
	public String getData(){
		return data;
	}

	public int getType() {
		return type;
	}

	public String getMsg() {
		return msg;
	}

	public String getUid() {
		return uid;
	}

	public String getMobile() {
		return mobile;
	}

	public String getNickName() {
		return nickName;
	}

	public String getImg() {
		return img;
	}

	public String getVoice() {
		return voice;
	}

	public String getAge() {
		return age;
	}

	public String getPrice() {
		return price;
	}

	public String getHowPrice() {
		return howPrice;
	}

	public String getGander() {
		return gander;
	}

	public String getServiceCount() {
		return serviceCount;
	}

	public String getGoodRate() {
		return goodRate;
	}

	public String getDescribe() {
		return describe;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getProvince() {
		return province;
	}

	public String getLocation() {
		return location;
	}

	public String getLocationDesc() {
		return locationDesc;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getSkills() {
		return skills;
	}
	
	public String getSkillsColor() {
		return skillsColor;
	}
	
	public String getDistance() {
		return distance;
	}

	/**
	 * Returns ifVerified; unlike getIfOurs, this getter's name drops the "if" prefix.
	 */
	public boolean getVerified() {
		return ifVerified;
	}

	public boolean getIfOurs() {
		return ifOurs;
	}
	
	public void setRunAnim(boolean runAnim){
		this.runAnim = runAnim;
	}
	
	public boolean getRunAnim(){
		return runAnim;
	}
	
	/**
	 * Progress is stored as text, with no range or number check.
	 */
	public void setProgress(String progress){
		this.progress = progress;
	}
	
	public String getProgress(){
		return progress;
	}

}
