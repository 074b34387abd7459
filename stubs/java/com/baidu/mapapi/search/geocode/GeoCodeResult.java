// Stands in for the Baidu search SDK (com.baidu.mapapi.search): a geocoding answer (the code asks none).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
