/*
 * Stores skill-catalogue JSON text in a skill_list table and rebuilds it as nested lists of maps.
 * resetTable drops and recreates the table, and insertTable appends a JSON string to the skills
 * column. initSkillList parses rows until one succeeds and fills the caller's list with one map
 * per category. Only the skills column is written, so skill_name and skill_id stay null in the
 * rows inserted here.
 */
package com.example.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// 存储skill的sqlite
public class SkillSqlite extends SQLiteOpenHelper {

    public static final int Version = 4;
    public static final String SKILL_DATA_BASE = "skill_data_base";

    public SkillSqlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The table name and its schema are repeated as literals in several methods, so any change
        // must be made in each of them.
        String tableName = "skill_list";
        try {
            String sql = "create table if not exists " + tableName + " ("
                    + "id integer PRIMARY KEY autoincrement, "
                    + "skills varchar(20), "
                    + "skill_name varchar(20), "
                    + "skill_id varchar(50)"
                    + ")";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public void resetTable(SQLiteDatabase db) {
        String tableName = "skill_list";
        try {
            // Drop and create share one try, so if the drop throws, for example because the table
            // is missing, the create is skipped.
            String sql = "drop table " + tableName;
            db.execSQL(sql);
            sql = "create table if not exists " + tableName + " ("
                    + "id integer PRIMARY KEY autoincrement, "
                    + "skills varchar(20), "
                    + "skill_name varchar(20), "
                    + "skill_id varchar(50)"
                    + ")";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertTable(SQLiteDatabase db, String skills) {
        String tableName = "skill_list";
        try {
            // SQLite does not enforce the varchar(20) length, so long JSON text is stored whole in
            // skills.
            String sql = "insert into " + tableName + " (skills)"
                    + "values (?)";
            db.execSQL(sql, new Object[]{skills});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 解析第一条能解析的 JSON 记录，成功返回 true
    public boolean initSkillList(SQLiteDatabase db, ArrayList<HashMap<String, Object>> list) {
        String sql = "select skills from skill_list";
        Cursor cursor = db.rawQuery(sql, null);
        try {
        while(cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndex("skills"));
            // The expected shape is
            // {"data":[{"name":"Cooking","skills":[{"name":"Baking","skill_id":"3"}]}]}. That
            // yields one map with skills="Cooking" and skill_name_list=[{skill_name=Baking,
            // skill_id=3}].
            JSONTokener jsonTokener = new JSONTokener(data);
            try {
                // If the top-level value is not an object, the resulting ClassCastException is not
                // a JSONException. It escapes this method after the finally block closes the
                // cursor.
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A fresh inner list is made for each category, so categories never share
                    // skill entries.
                    ArrayList<HashMap<String, Object>> skillsList = new ArrayList<>();
                    HashMap<String, Object> map = new HashMap<>();
                    JSONObject object = (JSONObject) jsonArray.opt(i);
                    JSONArray skillsArray = object.getJSONArray("skills");
                    String skillName = object.getString("name");
                    for (int j = 0; j < skillsArray.length(); j++) {
                        HashMap<String, Object> skills = new HashMap<>();
                        JSONObject skillsO = (JSONObject) skillsArray.opt(j);
                        String sName = skillsO.getString("name");
                        String sId = skillsO.getString("skill_id");
                        skills.put("skill_name", sName);
                        skills.put("skill_id", sId);
                        skillsList.add(skills);
                    }
                    map.put("skills", skillName);
                    map.put("skill_name_list", skillsList);
                    // Maps go straight into the caller's list. If a JSONException hits partway
                    // through a row, the categories already added stay in the list, and the next
                    // row's categories are appended after them.
                    list.add(map);
                }
                // Returns after the first row that parses fully, so later rows are never read.
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // False means the table was empty or every row failed to parse.
        return false;
        } finally {
            cursor.close();
        }
    }
}
