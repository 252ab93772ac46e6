/*
 * Supplies recent search-query suggestions through the platform's SearchRecentSuggestionsProvider,
 * registered under AUTHORITY in queries-only mode. Any setup exception in the constructor is
 * swallowed.
 */
package com.alridor.android.whereleb.data;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSuggestionsProvider extends SearchRecentSuggestionsProvider{
	
	public final static String AUTHORITY = "com.alridor.android.whereleb.data.RecentSuggestionsProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public RecentSuggestionsProvider() {
    	try {
	        setupSuggestions(AUTHORITY, MODE);
    	}catch (Exception e) {
			
		}
    }
}
