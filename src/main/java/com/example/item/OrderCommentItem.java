/*
 * Holds one row of an order's comment list: either a full comment with commenter details and a
 * star rating kept as text, or a bare placeholder row built from its type alone, whose text fields
 * all stay null.
 */
package com.example.item;

public class OrderCommentItem {
	/**
	 * Row kinds 0 and 1, both below TYPE_COUNT.
	 */
	public static final int TYPE_COMMENT = 0;
	public static final int TYPE_NULL = 1;
	public static final int TYPE_COUNT = 3;

	private int type;
	private String nickName;
	private String buyerMobile;
	private String img;
	private String content;
	private String commentTime;
	private String commentStar;
	
	/**
	 * All values are stored as given; the star rating stays a string and is not checked for range.
	 */
	public OrderCommentItem(int type,String nickname,String buyerMobile,String img,String content,String commentTime,String commentStar){
		this.type = type;
		this.nickName = nickname;
		this.buyerMobile = buyerMobile;
		this.img = img;
		this.content = content;
		this.commentTime = commentTime;
		this.commentStar = commentStar;
	}
	
	public OrderCommentItem(int type){
		this.type = type;
	}
	
	public int getType(){
		return type;
	}
	
	public String getNickname(){
		return nickName;
	}
	
	public String getBuyerMobile(){
		return buyerMobile;
	}
	
	public String getImg(){
		return img;
	}
	
	public String getContent(){
		return content;
	}
	
	public String getCommentTime(){
		return commentTime;
	}
	
	public String getCommentStar(){
		return commentStar;
	}
}
