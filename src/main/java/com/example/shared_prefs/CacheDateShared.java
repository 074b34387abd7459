/*
 * Keeps two millisecond timestamps, one under a city key and one under a skill key, in the private
 * preferences file cache_date_shared. Each setter commits one long and each getter reads it back.
 * The public ONE_DAY and SEVEN_DAY spans are in the same millisecond unit as the stored dates.
 */
package com.example.shared_prefs;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

public class CacheDateShared {
    private final String CACHE_DATE_SHARED = "cache_date_shared";
    private SharedPreferences sharedPreferences;

    private final static String CITY_CACHE_DATE = "city_cache_date";
    private final static String SKILL_CACHE_DATE = "skill_cache_date";
    /**
     * The long cast makes the whole product long arithmetic: 1000*60*60*24 gives 86,400,000 ms,
     * and SEVEN_DAY works out to 604,800,000 ms.
     */
    public final static long ONE_DAY = (long)1000 * 60 * 60 * 24;
    public final static long SEVEN_DAY = (long)1000 * 60 * 60 * 24 * 7;

    public CacheDateShared(Activity activity){
        sharedPreferences = activity.getSharedPreferences(CACHE_DATE_SHARED, Context.MODE_PRIVATE);
    }



    /**
     * Opens the same file name as the Activity constructor, so dates written in either context are
     * read back in the other.
     */
    public CacheDateShared(Service service){
        sharedPreferences = service.getSharedPreferences(CACHE_DATE_SHARED, Context.MODE_PRIVATE);
    }

    public void setCityCacheDate(long cachedate){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putLong(CITY_CACHE_DATE, cachedate);
        // commit writes synchronously and returns only once the value is saved.
        editor.commit();
    }

    public void setSkillCacheDate(long cachedate){
        // 使用sharedPreferences保存你bean数据
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putLong(SKILL_CACHE_DATE, cachedate);
        editor.commit();
    }

    public long getCityCacheDate(){
        // An absent key yields 0, so the current time minus this result exceeds both ONE_DAY and
        // SEVEN_DAY.
        return sharedPreferences.getLong(CITY_CACHE_DATE, 0);
    }

    public long getSkillCacheDate(){
        return sharedPreferences.getLong(SKILL_CACHE_DATE, 0);
    }



}
