/*
 * Persists one int under the key version_code in a private preferences file of the same name,
 * opened only from an Activity. getVersionCode returns 0 until setVersionCode has committed a
 * value.
 */
package com.example.shared_prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class VersionCodeShared {
    private final String VERSION_CODE = "version_code";
    private SharedPreferences sharedPreferences;

    public VersionCodeShared(Activity activity){
        sharedPreferences = activity.getSharedPreferences(VERSION_CODE, Context.MODE_PRIVATE);
    }


    public void setVersionCode(int version_code){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putInt(VERSION_CODE, version_code);
        editor.commit();
    }

    public int getVersionCode(){
        return sharedPreferences.getInt(VERSION_CODE, 0);
    }


}
