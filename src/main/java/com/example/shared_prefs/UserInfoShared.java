/*
 * Persists user-related values in the private preferences file userInfo. They cover identity and
 * session strings, profile fields, a located city with coordinates, a custom location with
 * coordinates, a service location with coordinates, a seller flag and a skill name. Each setter
 * opens an editor, puts one value and commits it. Each getter reads one key with a default: an
 * empty string for most keys, a fixed non-empty string for the located longitude and latitude, and
 * false for the seller flag. clearUserInfo resets only a subset of these keys.
 */
package com.example.shared_prefs;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

public class UserInfoShared {
    private final String USER_SHARED = "userInfo";
    private SharedPreferences sharedPreferences;

    /**
     * Written by setUid but read by getUserId; both use this "uid" key.
     */
    private final String USER_ID = "uid";
    private final String SESSION_ID = "sessionid";
    private final String USER_NAME = "user_name";
    private final String USER_MOBILE = "user_mobile";
    private final String USER_IMG = "user_img";
    /**
     * The stored key string is what existing data is found under, so changing any key value here
     * makes previously saved values unreachable.
     */
    private final String USER_GANDER = "user_gander";

    /**
     * The located city group; its keys are separate from the custom and service groups, so writing
     * one group never changes another.
     */
    private final String CITY = "city";
    private final String CITY_LOCATION = "city_location";
    private final String LONGITUDE = "longitude";
    private final String LATITUDE = "latitude";

    /**
     * The custom location group, read and written only by its own four setters and getters.
     */
    private final String CUSTOM_LOCATION_CITY = "custom_location_city";
    private final String CUSTOM_LOCATION = "custom_location";
    private final String CUSTOM_LATITUDE = "custom_latitude";
    private final String CUSTOM_LONGITUDE = "custom_longitude";

    /**
     * The service location group, seller flag and skill name are all reset by clearUserInfo.
     */
    private final String SERVICE_LOCATION = "service_location";
    private final String SERVICE_LATITUDE = "service_latitude";
    private final String SERVICE_LONGITUDE = "service_longitude";
    private final String IF_SELLER = "if_seller";
    private final String SKILL_NAME = "skill_name";

    /**
     * Both constructors open the same file name, so values written in an Activity are read back in
     * a Service and the other way round.
     */
    public UserInfoShared(Activity activity){
        if(activity != null){
            sharedPreferences = activity.getSharedPreferences(USER_SHARED, Context.MODE_PRIVATE);
        }
    }

    public UserInfoShared(Service service){
        sharedPreferences = service.getSharedPreferences(USER_SHARED, Context.MODE_PRIVATE);
    }

    public void setUid(String uid){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(USER_ID, uid);
        // commit writes synchronously, so the value is stored on disk before the method returns.
        editor.commit();
    }

    public void setSessionId(String sessionId){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(SESSION_ID, sessionId);
        editor.commit();
    }

    public void setUserName(String name){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(USER_NAME, name);
        editor.commit();
    }

    public void setUserMobile(String mobile){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(USER_MOBILE, mobile);
        editor.commit();
    }

    public void setUserImg(String img){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(USER_IMG, img);
        editor.commit();
    }

    public void setUserGander(String gander){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(USER_GANDER, gander);
        editor.commit();
    }

    public void setCity(String city){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(CITY, city);
        editor.commit();
    }

    public void setCityLocation(String cityLocation){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(CITY_LOCATION, cityLocation);
        editor.commit();
    }

    /**
     * Longitude and latitude are kept as strings, so any numeric use has to parse them.
     */
    public void setLongitude(String longitude){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(LONGITUDE, longitude);
        editor.commit();
    }

    public void setLatitude(String latitude){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(LATITUDE, latitude);
        editor.commit();
    }

    public void setCustomLocationCity(String city){
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(CUSTOM_LOCATION_CITY, city);
        editor.commit();
    }

    public void setCustomLocation(String location){
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(CUSTOM_LOCATION, location);
        editor.commit();
    }

    public void setCustomLatitude(String latitude){
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(CUSTOM_LATITUDE, latitude);
        editor.commit();
    }

    public void setCustomLongitude(String longitude){
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(CUSTOM_LONGITUDE, longitude);
        editor.commit();
    }


    public void setServiceLocation(String serviceLocation){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(SERVICE_LOCATION, serviceLocation);
        editor.commit();
    }

    public void setServiceLatitude(String serviceLatitude){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(SERVICE_LATITUDE, serviceLatitude);
        editor.commit();
    }

    public void setServiceLongitude(String serviceLongitude){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(SERVICE_LONGITUDE, serviceLongitude);
        editor.commit();
    }



    /**
     * The only non-string value in this file. It is read back by getIfSeller, which defaults to
     * false.
     */
    public void setIfSeller(boolean ifSeller){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putBoolean(IF_SELLER, ifSeller);
        editor.commit();
    }

    public void setSkillName(String skillName){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(SKILL_NAME, skillName);
        editor.commit();
    }



    /**
     * Returns "" both when no id was ever set and after clearUserInfo, since clearing writes an
     * empty string rather than removing the key.
     */
    public String getUserId(){
        return sharedPreferences.getString(USER_ID, "");
    }


    public String getSessionId(){
        return sharedPreferences.getString(SESSION_ID, "");
    }

    public String getUserName(){
        return sharedPreferences.getString(USER_NAME, "");
    }

    public String getUserMobile(){
        return sharedPreferences.getString(USER_MOBILE, "");
    }

    public String getUserImg(){
        return sharedPreferences.getString(USER_IMG, "");
    }

    public String getUserGander(){
        return sharedPreferences.getString(USER_GANDER, "");
    }

    public String getCity(){
        return sharedPreferences.getString(CITY, "");
    }

    public String getCityLocation(){
        return sharedPreferences.getString(CITY_LOCATION, "");
    }


    /**
     * Unlike the other string getters, an unset longitude returns a fixed non-empty value, so a
     * non-empty result does not prove a location was ever stored.
     */
    public String getLongitude(){
        return sharedPreferences.getString(LONGITUDE, "121.29");
    }

    /**
     * Pairs with the longitude default. With neither key set, the two getters return "121.29" and
     * "31.14" together.
     */
    public String getLatitude(){
        return sharedPreferences.getString(LATITUDE, "31.14");
    }

    public String getCustomLocationCity(){
        return sharedPreferences.getString(CUSTOM_LOCATION_CITY, "");
    }

    public String getCustomLocation(){
        return sharedPreferences.getString(CUSTOM_LOCATION, "");
    }

    /**
     * The custom coordinates default to "", unlike the located ones, so an empty result here does
     * mean no value was stored.
     */
    public String getCustomLatitude(){
        return sharedPreferences.getString(CUSTOM_LATITUDE, "");
    }

    public String getCustomLongitude(){
        return sharedPreferences.getString(CUSTOM_LONGITUDE, "");
    }

    public String getServiceLocation(){
        return sharedPreferences.getString(SERVICE_LOCATION, "");
    }
    
    public String getServiceLatitude(){
        // Empty until setServiceLatitude is called, and reset to empty by clearUserInfo.
        return sharedPreferences.getString(SERVICE_LATITUDE, "");
    }

    public String getServiceLongitude(){
        return sharedPreferences.getString(SERVICE_LONGITUDE, "");
    }



    public boolean getIfSeller(){
        // Returns false when the key is absent, the same value clearUserInfo writes.
        return sharedPreferences.getBoolean(IF_SELLER, false);
    }

    public String getSkillName(){
        return sharedPreferences.getString(SKILL_NAME, "");
    }


    /**
     * Resets the id, session, name, image, the three service location keys, the seller flag and
     * the skill name. Mobile, gender, the city fields, the located coordinates and the custom
     * location group keep their stored values. Each setter commits on its own, so this performs
     * nine separate writes in the order shown.
     */
    public void clearUserInfo(){
        setUid("");
        setSessionId("");
        setUserName("");
        setUserImg("");
        setServiceLatitude("");
        setServiceLocation("");
        setServiceLongitude("");
        setIfSeller(false);
        setSkillName("");
    }

}
