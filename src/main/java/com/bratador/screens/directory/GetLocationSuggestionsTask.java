/*
 * Fetches place-name suggestions for typed search text on a background thread through
 * LocationHelper. When they arrive on the main thread, they replace the contents of the suggestion
 * list that sits beside the directory fragment.
 */
package com.bratador.screens.directory;

import android.os.AsyncTask;

import com.groupapp.app.R;
import com.bratador.networking.helpers.LocationHelper;

import java.util.ArrayList;

class GetLocationSuggestionsTask extends AsyncTask<String, Void, ArrayList<String>> {

	private DirectoryFragment directoryFragment;

	public GetLocationSuggestionsTask(DirectoryFragment directoryFragment){
		this.directoryFragment=directoryFragment;
	}
	
	@Override
	protected ArrayList<String> doInBackground(String... params) {
				
		// Only the first parameter is used.
		String query = params[0];
		
		ArrayList<String> locationSuggestions = null;
		
		// An empty query skips the lookup and returns null, which leaves the list unchanged.
		if (query.length() > 0) {
			locationSuggestions = LocationHelper.getLocationSuggestions(query);
		}
		
		return locationSuggestions;
	}
	
	@Override
	protected void onPostExecute(ArrayList<String> locationSuggestions) {
		
		// Found beside the directory fragment, in its fragment manager. Nothing is updated if it
		// is absent.
		LocationSuggestionFragment locationSuggestionFragment = (LocationSuggestionFragment) directoryFragment.getFragmentManager()
			.findFragmentById(R.id.location_suggestion_fragment);

		if (locationSuggestionFragment != null && locationSuggestions != null) {
			// The old suggestions are removed before the new ones are added, so the list is
			// replaced as a whole rather than appended to.
			locationSuggestionFragment.adapter.clear();
			
			if(locationSuggestions != null){
				locationSuggestionFragment.adapter.addAll(locationSuggestions);
			}
			
			locationSuggestionFragment.adapter.notifyDataSetChanged();
		}
	}
	
}
