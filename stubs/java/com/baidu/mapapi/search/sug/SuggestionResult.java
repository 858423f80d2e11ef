package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu map SDK's SuggestionResult: the listener's parameter type. The app never
 * requests suggestions, so none is produced.
 */
public class SuggestionResult extends SearchResult {
}
