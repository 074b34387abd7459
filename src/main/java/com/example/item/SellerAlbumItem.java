/*
 * Holds one album cell: a stored image with an id and small and large URLs, an add button, or a
 * local image, plus two selection flags. selected is set by the constructor and can be toggled,
 * while canSelect starts false until setCanSelect turns it on.
 */
package com.example.item;

public class SellerAlbumItem {
	/**
	 * Cell kinds 1 to 3, each below TYPE_COUNT.
	 */
	public static final int TYPE_SELLER_IMG = 1;
	public static final int TYPE_ADD_IMG = 2;
	public static final int TYPE_LOCAL_IMG = 3;
	public static final int TYPE_COUNT = 4;

	private int type;
	private String imgId;
	private String imgSmallUrl;
	private String imgBigUrl;
	private boolean selected;
	private boolean canSelect = false;

	public SellerAlbumItem(int type, String id, String smallUrl,
			String bigUrl, boolean selected) {
		this.type = type;
		this.imgId = id;
		this.imgSmallUrl = smallUrl;
		this.imgBigUrl = bigUrl;
		this.selected = selected;
	}
	
	public void setCanSelect(boolean canSelect){
		this.canSelect = canSelect;
	}

	public int getType() {
		return type;
	}

	public String getImgId() {
		return imgId;
	}

	public String getImgSmallUrl() {
		return imgSmallUrl;
	}

	public String getImgBigUrl() {
		return imgBigUrl;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean getSelected() {
		return selected;
	}
	
	public boolean getCanSelect(){
		return canSelect;
	}

}
