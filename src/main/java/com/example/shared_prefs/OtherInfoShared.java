/*
 * Stores four string values, under id, name, mobile and image keys, in the private preferences
 * file other_info. There is one setter and one getter per key. Every getter returns an empty
 * string for an absent key. clearOtherInfo writes empty strings to all four keys, so after
 * clearing the getters return what they returned before anything was stored. Both constructors
 * open the same file name, so values written from an Activity are visible from a Service and the
 * other way round.
 */
package com.example.shared_prefs;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

public class OtherInfoShared {
    private final String OTHER_INFO = "other_info";
    private SharedPreferences sharedPreferences;

    private final String OTHER_ID = "other_id";
    private final String OTHER_NAME = "other_name";
    private final String OTHER_MOBILE = "other_mobile";
    private final String OTHER_IMG = "other_img";

    public OtherInfoShared(Activity activity){
        sharedPreferences = activity.getSharedPreferences(OTHER_INFO, Context.MODE_PRIVATE);
    }



    public OtherInfoShared(Service service){
        sharedPreferences = service.getSharedPreferences(OTHER_INFO, Context.MODE_PRIVATE);
    }

    public void setOtherId(String otherId){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(OTHER_ID, otherId);
        // commit blocks until the change is written to storage, so the value persists once this
        // method returns.
        editor.commit();
    }


    public void setOtherName(String otherName){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(OTHER_NAME, otherName);
        editor.commit();
    }

    public void setOtherMobile(String otherMobile){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(OTHER_MOBILE, otherMobile);
        editor.commit();
    }

    public void setOtherImg(String otherImg){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(OTHER_IMG, otherImg);
        editor.commit();
    }


    public String getOtherId(){
        // An empty string stands both for a never-set id and for a cleared one, so callers cannot
        // tell the two apart.
        return sharedPreferences.getString(OTHER_ID, "");
    }

    public String getOtherName(){
        return sharedPreferences.getString(OTHER_NAME, "");
    }

    public String getOtherMobile(){
        return sharedPreferences.getString(OTHER_MOBILE, "");
    }

    public String getOtherImg(){
        return sharedPreferences.getString(OTHER_IMG, "");
    }


    /**
     * Each setter opens and commits its own editor, so clearing performs four separate writes in
     * this order.
     */
    public void clearOtherInfo(){
        setOtherId("");
        setOtherName("");
        setOtherMobile("");
        setOtherImg("");
    }

}
