// Stands in for the Baidu search SDK (com.baidu.mapapi.search): what the code implements to get suggestions.
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {
	void onGetSuggestionResult(SuggestionResult result);
}
