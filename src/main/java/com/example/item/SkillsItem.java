/*
 * Holds one skill group for display: a type from the TYPE_ constants, a name, a colour string and
 * a list of maps with per-skill data, all filled through setters after construction.
 */
package com.example.item;

import java.util.ArrayList;
import java.util.HashMap;

public class SkillsItem {
	public static final int TYPE_SYS_SKILL = 1;
	public static final int TYPE_USER_SKILL = 2;
	public static final int TYPE_COUNT = 3;
	private int type;
	private String skillsName;
	private String skillsColor;
	/**
	 * The setter stores the caller's list itself and the getter returns that same list, so changes
	 * on either side are shared.
	 */
	private ArrayList<HashMap<String, Object>> skillList;

	public SkillsItem() {
	}

	public SkillsItem(int type) {
		this.type = type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSkillsName(String skillsName) {
		this.skillsName = skillsName;
	}

	public void setSkillsColor(String skillsColor) {
		this.skillsColor = skillsColor;
	}

	public void setSkillList(ArrayList<HashMap<String, Object>> skillList) {
		this.skillList = skillList;
	}

	public int getType() {
		return type;
	}

	public String getSkillName() {
		return skillsName;
	}

	public String getSkillColor() {
		return skillsColor;
	}

	public ArrayList<HashMap<String, Object>> getSkillsList() {
		return skillList;
	}

}
