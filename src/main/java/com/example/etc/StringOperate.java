/*
 * Static string helpers: storage paths under external storage, a null-like check, URL encoding,
 * device identification and lookups that map server codes for rating, price unit and gender to
 * display text. Several helpers first call notNull. When that check fails, replaceBlank, encoder
 * and getJIDMobile return the input unchanged, and getCity returns an empty string.
 */
package com.example.etc;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class StringOperate {

	/**
	 * These are built once at class load from the external storage root; TuierPath ends with a
	 * slash, and TuierPath_NO_SLASH is the same folder without it.
	 */
	public static String       TuierPath           = Environment. getExternalStorageDirectory() + "/Tuier/";
	public static String       AlbumPath = TuierPath+"upload/user_verify/big";
	public static String       AlbumSmallPath = TuierPath+"upload/user_verify/small";
	public static String       TuierPath_NO_SLASH  = Environment. getExternalStorageDirectory() + "/Tuier";
	public static String       VoicePath           = TuierPath + "/Voice";
	public static String       PAY_SUCCESS         = "支付成功"; 
	public final static String GOOD                = "good";
	public final static String MID                 = "middle";
	public final static String BAD                 = "bad";
	public final static String DEFAULT             = "default";
	/**
	 * Only ASCII spaces and newlines are removed, so tabs and carriage returns stay; for example
	 * "a b\nc" becomes "abc".
	 */
	public static String replaceBlank(String str) {
		String dest = str;
		if(notNull(str)){
			dest = str.replace(" ", "");
			dest = dest.replace("\n", "");
		}
	    return dest;
	}
	
	/**
	 * Returns null only if UTF-8 is reported unsupported; null-like input comes back as it was.
	 */
	public static String encoder(String uname){
		String encoder = uname;
		if(notNull(uname)){
			try {
				encoder = java.net.URLEncoder.encode(uname,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				encoder = null;
			}
		}
		return encoder;
	}
	
	/**
	 * The literal text "null" counts as missing, like null and the empty string; calling equals on
	 * the constants keeps a null argument from throwing.
	 */
	public static boolean notNull(String str){
		return !("null".equals(str)||"".equals(str)||str==null);
	}
	
	/**
	 * For example "深圳市" gives "深圳"; null-like input gives an empty string.
	 */
	public static String getCity(String city){
		String CityNew = "";
		if(notNull(city)){
			CityNew = city.replace("市", "").replace("地区", "").
					replace("特别行政区", "");
		}
		return CityNew;
	}
	
	/**
	 * Null or unknown codes fall back to the same text as "good" and "default".
	 */
	public static String getCommentRate(String commentRate){
		String commentRateCH = "好评";
		if(GOOD.equals(commentRate)){
			commentRateCH = "好评";
		}else if(MID.equals(commentRate)){
			commentRateCH = "中评";
		}else if(BAD.equals(commentRate)){
			commentRateCH = "差评";
		}else if(DEFAULT.equals(commentRate)){
			commentRateCH = "好评";
		}
		return commentRateCH;
	}
	
	/**
	 * Keeps the part before the first "@", so "alice@host" gives "alice"; input without "@" comes
	 * back whole.
	 */
	public static String getJIDMobile(String jid){
		String mobile = jid;
		if(notNull(jid)){
			mobile = jid.split("@")[0];
		}
		return mobile;
	}
	/**
	 * Prefers the telephony device ID, then the Wi-Fi MAC address, then ANDROID_ID; any exception,
	 * such as a SecurityException, gives null. The JSON object is filled but never returned.
	 */
	public static String getDeviceInfo(Context context) {  
	     try{  
	       org.json.JSONObject json = new org.json.JSONObject();  
	       android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context  
	           .getSystemService(Context.TELEPHONY_SERVICE);  
	        String device_id = tm.getDeviceId(); 
	        String MAC = null;
	       android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context
	    		   .getSystemService(Context.WIFI_SERVICE);

	      MAC = wifi.getConnectionInfo().getMacAddress();
	      json.put("mac", MAC);
	       
	      // fall back to the MAC address, then to ANDROID_ID
	      if( TextUtils.isEmpty(device_id) ){  
	           device_id =MAC;
	      }  
	      
	      if( TextUtils.isEmpty(device_id) ){  
	        device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);  
	      }
	      
	      json.put("device_id", device_id);
     
	      return device_id;  
	     }catch(Exception e){}  
	      return null;  
	}  
	
	public static String getUUID(){
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
	/**
	 * Any unit other than the four listed gives an empty string.
	 */
	public static String getHowPrice(String price){
		String result = "";
		if("hour".equals(price)){
			result = "每小时";
		}else if("minute".equals(price)){
			result = "每分钟";
		}else if("count".equals(price)){
			result = "每次";
		}else if("start".equals(price)){
			result = "起步价";
		}
		return result;
	}
	
	/**
	 * Anything other than "man" or "woman", including null, maps to the unknown text.
	 */
	public static String getGander(String gander){
		String result = "";
		if("man".equals(gander)){
			result = "男";
		}else if("woman".equals(gander)){
			result = "女";
		}else{
			result = "未知";
		}
		return result;
	}
	
	/**
	 * The fallback is the same unknown text that getGander returns, so passing that text back in
	 * returns it unchanged.
	 */
	public static String getGanderEn(String gander){
		String result = "";
		if("男".equals(gander)){
			result = "man";
		}else if("女".equals(gander)){
			result = "woman";
		}else{
			result = "未知";
		}
		return result;
	}
}
