/*
 * List fragment that shows location suggestions as plain text rows. Its adapter starts empty and
 * is filled by GetLocationSuggestionsTask.
 */
package com.bratador.screens.directory;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class LocationSuggestionFragment extends ListFragment {
	
	/**
	 * Null until onActivityCreated; the suggestion task writes into it directly.
	 */
	public ArrayAdapter<String> adapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		ArrayList<String> locationSuggestions = new ArrayList<String>();
		
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, locationSuggestions);
		setListAdapter(adapter);

	}

	/**
	 * Tapping a suggestion currently does nothing.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

}
