// Stands in for the Baidu search SDK (com.baidu.mapapi.search): the suggested places; none found gives
// RESULT_NOT_FOUND and no list, as the SDK does.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class SuggestionResult extends SearchResult {

	public static class SuggestionInfo {
		public String key;
		public String city;
	}

	private final List<SuggestionInfo> suggestions;

	SuggestionResult(List<SuggestionInfo> suggestions) {
		this.suggestions = suggestions.isEmpty() ? null : suggestions;
		if (this.suggestions == null) {
			error = ERRORNO.RESULT_NOT_FOUND;
		}
	}

	public List<SuggestionInfo> getAllSuggestions() {
		return suggestions;
	}
}
