// Stands in for the Baidu search SDK (com.baidu.mapapi.search), whose suggestion search is a server: a
// small replacement answering from the table in stubs.Places (the places of the city whose names hold
// the keyword), on the main thread as the SDK calls back.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import stubs.Places;

public class SuggestionSearch {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGetSuggestionResultListener listener;

	private SuggestionSearch() {
	}

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	public boolean requestSuggestion(SuggestionSearchOption option) {
		if (option == null || option.keyword == null) {
			return false;
		}
		final List<SuggestionResult.SuggestionInfo> found = new ArrayList<SuggestionResult.SuggestionInfo>();
		for (Places.Place place : Places.suggest(option.keyword, option.city)) {
			SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
			info.key = place.name;
			info.city = place.city;
			found.add(info);
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetSuggestionResult(new SuggestionResult(found));
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
