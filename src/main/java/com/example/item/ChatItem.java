/*
 * Holds one chat message row: the constructor fixes its layout type, count, time, text and avatar,
 * and setImg attaches image locations and a send type afterwards. Until setImg is called, the four
 * image fields stay null and sendType is 0.
 */
package com.example.item;

public class ChatItem {
	/**
	 * The four type values combine side (right or left) with content (text or image) and run from
	 * 0 to 3, below TYPE_COUNT.
	 */
	public static final int TYPE_RIGHT_WORD_TRUE = 0;
	public static final int TYPE_LEFT_WORD_TRUE = 1;
	public static final int TYPE_RIGHT_IMG_TRUE = 2;
	public static final int TYPE_LEFT_IMG_TRUE = 3;
	public static final int TYPE_COUNT = 4;

	private int sendType;

	private int type;
	private int count;
	private double date;
	private String contentWord;
	private String headImg;

	private String imgNetBigUrl;
	private String imgNetSmallUrl;
	private String imgLocBigUrl;
	private String imgLocSmallUrl;

	/**
	 * date arrives as a Long and is unboxed then widened to double, so a null date throws
	 * NullPointerException, and only values up to 2^53 convert exactly.
	 */
	public ChatItem(int type, int count, Long date, String contentword,
			String headImg) {
		this.type = type;
		this.count = count;
		this.date = date;
		this.contentWord = contentword;
		this.headImg = headImg;
	}

	/**
	 * Replaces all four image locations and the send type in one call; passing null for any of
	 * them clears that location.
	 */
	public void setImg(int sendType, String netBigUrl, String netSmallUrl,
			String localBigUrl, String localSmallUrl) {
		this.sendType = sendType;
		this.imgNetBigUrl = netBigUrl;
		this.imgNetSmallUrl = netSmallUrl;
		this.imgLocBigUrl = localBigUrl;
		this.imgLocSmallUrl = localSmallUrl;
	}

	public int getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	public double getDate() {
		return date;
	}

	public String getContentWord() {
		return contentWord;
	}

	public String getheadImg() {
		return headImg;
	}

	public int getSendType() {
		return sendType;
	}

	public String getImgNetBigUrl() {
		return imgNetBigUrl;
	}

	public String getImgNetSmallUrl() {
		return imgNetSmallUrl;
	}

	public String getImgLocBigUrl() {
		return imgLocBigUrl;
	}

	public String getImgLocSmall() {
		return imgLocSmallUrl;
	}

}
