/*
 * Parses a JSON response whose "data" array holds seller records and turns them into HomeItem
 * entries appended to the caller's list. The constructor stores the response and the reference
 * coordinates. For each record, initHomeList translates the pricing unit into Chinese text and
 * joins skill names and colors into space-separated strings. It also computes the distance from
 * the reference point and an estimated travel time, fills defaults for empty fields, and builds
 * the item. It returns the count added, or 0 on any parse error, though items added before the
 * error stay in the list.
 */
package com.example.etc;

import android.location.Location;

import com.example.item.HomeItem;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InitHomeList {
	private String result;
	private double latitude = 0;
	private double longitude = 0;
	public InitHomeList(String result, String longitude, String latitude){
		this.result = result;
		// Unless both coordinates are given, the reference point stays at 0,0 and distances are
		// measured from there.
		if(StringOperate.notNull(latitude) && StringOperate.notNull(longitude)){
			this.latitude = Double.valueOf(latitude);
			this.longitude = Double.valueOf(longitude);
		}
	}
	public int initHomeList(ArrayList<HomeItem> list){
		try {
			int sellerCount = 0;
			JSONObject info = (JSONObject) new JSONTokener(result).nextValue();
			JSONArray jsonArray = info.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject orderJson = (JSONObject) jsonArray.opt(i);
				String how_price = "";
				if("hour".equals(orderJson.getString("how_price"))){
					how_price = "每小时";
				} else if("count".equals(orderJson.getString("how_price"))){
					how_price = "每次";
				} else if("minute".equals(orderJson.getString("how_price"))){
					how_price = "每分钟";
				} else if("start".equals(orderJson.getString("how_price"))){
					how_price = "起步";
				}
				
				StringBuffer buff = new StringBuffer();
				StringBuffer buffColor = new StringBuffer();
				JSONArray jsonArray1 = orderJson.getJSONArray("skills");
				for(int j = 0; j < jsonArray1.length(); j++){
					JSONObject orderJson1 = (JSONObject) jsonArray1.opt(j);
					if(null != orderJson1){
						buff.append(orderJson1.getString("name")+" ");
						buffColor.append(orderJson1.getString("color")+" ");
					}
				}
				
				String location = orderJson.getString("location");
				// Strips the first and last characters, so a value like "[30.5,120.1]" yields
				// latitude 30.5, then longitude 120.1.
				location = location.substring(1,location.length()-1);
				float latitude_other = Float.valueOf(location.split(",")[0]);
				float longitude_other = Float.valueOf(location.split(",")[1]);
				float distance[] = new float[1];
				Location.distanceBetween(latitude_other, longitude_other, latitude, longitude, distance);
				String dis = "";
				String time = "";
				String disTime = "";
				int dis_count = (int)Math.floor(distance[0]);
				// Under 1000 m the distance is shown in metres with a fixed "< 5分钟"; from 1000 m
				// up it is shown in kilometres with one decimal.
				if(1000 > dis_count){
					dis = dis_count + "m";
					disTime = " | < 5分钟";
				} else {
					DecimalFormat df = new DecimalFormat("###,##0.0");
					dis = df.format(dis_count/1000.0d) + "km";
					// 估算路程时间（分钟）
					if(5 > dis_count/1000){
						time = (dis_count/1000)*5 + "";
					} else if(5 <= dis_count/1000 && dis_count/1000 < 15){
						time = 25+(dis_count/1000 - 5)*3+"";
					} else {
						time = 55+(dis_count/1000 - 15)*2+"";
					}
					// Over 60 minutes the time is split into hours and minutes, e.g. 85 becomes
					// "约1小时25分钟"; anything over 120 shows "> 2小时".
					if(Integer.valueOf(time) > 60){
						if(Integer.valueOf(time) > 120)
							disTime = " | > 2小时";
						else if(Integer.valueOf(time)%60 == 0)
							disTime = " | 约" + Integer.valueOf(time)/60 + "小时";
						else disTime = " | 约" + Integer.valueOf(time)/60 + "小时" + Integer.valueOf(time)%60 + "分钟";
					} else disTime = " | 约" + Integer.valueOf(time) + "分钟";
				}
				String describe = orderJson.getString("describe");
				if("null".equals(describe) || "".equals(describe)) describe = "该卖家还没自我介绍";
				String nickname = orderJson.getString("nickname");
				if("".equals(nickname)) nickname = "未设置";
				// The rate arrives as a fraction, e.g. "0.5" becomes 50 and is shown as "50%".
				int good_rate = (int)(Float.valueOf(orderJson.getString("good_rate"))*100);
				HomeItem item = new HomeItem(HomeItem.TYPE_SELLER, 
						orderJson.getString("uid"), 
						orderJson.getString("mobile"), 
						nickname, 
						orderJson.getString("img"), 
						orderJson.getString("voice"), 
						orderJson.getString("age"),
						orderJson.getLong("price")+"", 
						how_price, 
						orderJson.getString("sex"), 
						orderJson.getString("service_count"), 
						good_rate+"%", 
						describe, 
						"", 
						"", 
						orderJson.getString("location"), 
						orderJson.getString("location_desc"),
						"",
						buff.toString(), 
						buffColor.toString(), 
						dis+disTime, 
						orderJson.getBoolean("if_verified"),
						orderJson.getBoolean("if_ours"));
				list.add(item);
				sellerCount ++;
			}
			return sellerCount;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
