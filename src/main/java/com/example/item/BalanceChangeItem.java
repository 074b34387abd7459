/*
 * Immutable record of one balance change, holding time, amount and description as the strings
 * passed in plus an int type tag; the constructor sets everything and the getters only read.
 */
package com.example.item;

public class BalanceChangeItem {
	public static final int TYPE_RECOMMENT = 1;
	public static final int TYPE_COUNT = 1;

	public BalanceChangeItem(String createTime, String money, String desc,
			int type) {
		this.createTime = createTime;
		this.money = money;
		this.desc = desc;
		this.type = type;
	}

	private String createTime;
	private String money;
	private String desc;
	private int type;

	public String getCreateTime() {
		return createTime;
	}

	public String getMoney() {
		return money;
	}

	public String getDesc() {
		return desc;
	}
	
	public int getType(){
		return type;
	}

}
