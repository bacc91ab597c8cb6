/*
 * Shows a web directory in a WebView. The page URL is a base URL plus lat, lng and loc query
 * parameters for the current search location. That location starts at fixed defaults. The location
 * button's context menu changes it to the user's postcode, to the device's last known position, or
 * to a typed place from the options-menu SearchView. While typing, a location-suggestion fragment
 * is swapped in through the child fragment manager. networkRefresh sets up the WebView before any
 * load. shouldInterceptBackButton and performWebViewBackAction let the host send back presses into
 * the page's history or its JavaScript sub-menu. The WebViewClient hands tel and mailto links to
 * other apps and reads a custom scheme to track sub-menu state.
 */
package com.bratador.screens.directory;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.PareAppFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.SearchView;

import com.groupapp.app.R;
import com.bratador.app.BaseActivity;
import com.bratador.app.LocationService;
import com.bratador.app.RefreshFromNetwork;
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.exceptions.NoAvailableLocationProviderException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class DirectoryFragment extends PareAppFragment implements RefreshFromNetwork {

	// User agent sent by the directory web view
	private static final String iPhoneIos7Ua = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53";

	/**
	 * Public so the host can reach it; null until onCreateView runs.
	 */
	public WebView _webView;
	private Button _locationButton;
	private String _baseUrl;

	private LocationService _locationService;

	private MenuItem _searchMenuItem;

	/**
	 * True while the page reports a nested menu through sendtoapp links; reset on every full URL
	 * load.
	 */
	private boolean _isInDirectorySubMenu = false;

	// Default location until the user's current location is known.
	private double _searchLatitude = 51.2365;
	private double _searchLongitude = -0.5703;
	private String _searchLocationName = "Guildford";

	/**
	 * The base URL goes into the arguments here, and onCreate reads it back.
	 */
	public DirectoryFragment() {
		Bundle args = new Bundle();
		args.putSerializable("url", "http://directory.example/mo");
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);

		// Saved state wins over the arguments, so the base URL that onSaveInstanceState stored
		// under "url" survives recreation.
		Bundle args = savedInstanceState != null ? savedInstanceState
				: getArguments();
		_baseUrl = args.getString("url");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("url", _baseUrl);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.directory_fragment,
				container, false);

		_webView = (WebView) rootView.findViewById(R.id.directory_webView);

		_locationButton = ((Button) rootView
				.findViewById(R.id.directory_button_location));
		// A plain click opens the context menu registered just below, so no long press is needed.
		_locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().openContextMenu(v);
			}
		});

		registerForContextMenu(rootView
				.findViewById(R.id.directory_button_location));

		return rootView;
	}

	@Override
	public void networkRefresh() {
		// setupWebView has to run before the first load so the client, JavaScript and user agent
		// apply to it.
		setupWebView();
		loadUrlWithParams();

		// The Runnable is run directly on the calling thread. If no location provider is
		// available, the error is printed and the page already loaded with the current values
		// stays.
		Runnable getLocation = new Runnable() {
			@Override
			public void run() {
				try {
					setCurrentLocation();
				} catch (NoAvailableLocationProviderException e) {
					e.printStackTrace();
				}
			}
		};
		// The page can therefore load twice: first with the stored values, then again inside
		// setCurrentLocation.
		getLocation.run();
	}

	private String getUrlWithParams() {

		// If encoding throws, the literal text "Location" is sent as loc instead.
		String searchLocationNameUrlEncoded = "Location";

		try {
			searchLocationNameUrlEncoded = URLEncoder.encode(
					_searchLocationName, "utf-8");

		} catch (UnsupportedEncodingException ex) {

		}

		// With the defaults this gives base?lat=51.2365&lng=-0.5703&loc=Guildford.
		String url = String.format(Locale.US, "%s?lat=%s&lng=%s&loc=%s",
				_baseUrl, _searchLatitude, _searchLongitude,
				searchLocationNameUrlEncoded);

		return url;
	}

	/**
	 * True when a back press belongs to the page, either because its sub-menu is open or because
	 * the WebView has an earlier history entry.
	 */
	public boolean shouldInterceptBackButton() {
		return this._isInDirectorySubMenu || (_webView != null && hasBackHistory());
	}

	private boolean hasBackHistory() {
		// An index above 0 means at least one earlier page exists to go back to.
		WebBackForwardList list = _webView.copyBackForwardList();
		return list.getCurrentIndex() > 0;
	}

	public void performWebViewBackAction() {
		// A sub-menu is closed by the page's own pageBack() script; otherwise the WebView steps
		// back through its history.
		if (this._isInDirectorySubMenu) {
			_webView.loadUrl("javascript:pageBack();");
		} else {
			_webView.goBack();
		}
	}

	// -----------------------------------------------------------------------
	// ------ OVERFLOW MENU
	// -----------------------------------------------------------------------

	@Override
	public void onCreateOptionsMenu(final Menu menu,
			final MenuInflater menuInflater) {

		// Handle the searchview menu item
		super.onCreateOptionsMenu(menu, menuInflater);
		// The search item starts hidden and is only shown when the "search" context item is
		// chosen.
		menuInflater.inflate(R.menu.directory, menu);

		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);

		_searchMenuItem = menu.findItem(R.id.directory_search);

		SearchView searchView = (SearchView) _searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));

		_searchMenuItem.setVisible(false);

		// Expanding swaps in the suggestion list and collapsing swaps back to the directory;
		// returning true lets the expand or collapse happen.
		_searchMenuItem
				.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem menuItem) {
						presentDirectoryFragment();
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem menuItem) {
						presentLocationSuggestionFragment();
						return true;
					}
				});

		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Every text change, including an empty one, starts a new suggestion task.
				new GetLocationSuggestionsTask(DirectoryFragment.this)
						.execute(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Close location suggestion screen

				setCustomLocationAndPresent(query);

				// After a submit, the keyboard is hidden, focus is cleared, and both the search
				// field and the menu item are hidden.
				SearchView searchView = (SearchView) _searchMenuItem
						.getActionView();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				searchView.clearFocus();
				searchView.setVisibility(View.INVISIBLE);

				_searchMenuItem.setVisible(false);

				return true;
			}
		};

		searchView.setOnQueryTextListener(queryTextListener);
	}

	// -----------------------------------------------------------------------
	// ------ LOCATION MANAGEMENT
	// -----------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = new MenuInflater(getActivity());
		inflater.inflate(R.menu.directory_location_context, menu);

		MenuItem homeItem = menu
				.findItem(R.id.directory_location_menu_home);
		// The menu title resource is a format string that is filled with the current user's
		// postcode.
		homeItem.setTitle(String.format(homeItem.getTitle().toString(),
				SessionState.currentUser.postCode));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Grab the directory fragment
		FragmentManager fm = this.getFragmentManager();
		// Location changes go to the DirectoryFragment registered under directory_fragment in this
		// fragment's manager, not necessarily to this instance.
		DirectoryFragment directoryFragment = (DirectoryFragment) fm
				.findFragmentById(R.id.directory_fragment);

		// Stays true for the three known items, including when the location provider fails; other
		// items are passed to super.
		boolean itemSelectedHandled = true;

		try {
			switch (item.getItemId()) {
			case R.id.directory_location_menu_home:
				directoryFragment.setHomeLocation();
				break;
			case R.id.directory_location_menu_current:
				directoryFragment.setCurrentLocation();
				break;
			case R.id.directory_location_menu_search:
				_searchMenuItem.setVisible(true);
				_searchMenuItem.expandActionView();
				break;
			default:
				itemSelectedHandled = super.onContextItemSelected(item);
				break;
			}
		} catch (NoAvailableLocationProviderException e) {
			SimpleAlertDialog.Show(getString(R.string.global_unableToReadLocation),
					getActivity());
		}

		return itemSelectedHandled;
	}

	/**
	 * Called from onQueryTextSubmit with the submitted text.
	 */
	public void setCustomLocationAndPresent(String location) {

		// Grab the directory fragment
		FragmentManager fm = this.getFragmentManager();
		DirectoryFragment directoryFragment = (DirectoryFragment) fm
				.findFragmentById(R.id.directory_fragment);

		try {
			// presentDirectoryFragment runs only when setCustomLocation did not throw.
			directoryFragment.setCustomLocation(location);

			// Present directory fragment now that a location has been selected
			presentDirectoryFragment();
		} catch (NoAvailableLocationProviderException e) {
			SimpleAlertDialog.Show(
					getString(R.string.global_unableToReadLocation),
					directoryFragment.getActivity());
			e.printStackTrace();
		}
	}

	/**
	 * Shows the suggestion list, hides the directory, then makes the search field and its menu
	 * item visible.
	 */
	private void presentLocationSuggestionFragment() {

		// Show/hide from user view

		Fragment suggestionFrag = this.getFragmentManager().findFragmentById(
				R.id.location_suggestion_fragment);
		performFragmentAnimation(suggestionFrag, true);

		Fragment directoryFrag = this.getFragmentManager().findFragmentById(
				R.id.directory_fragment);
		performFragmentAnimation(directoryFrag, false);

		// Expand the searchview

		SearchView searchView = (SearchView) _searchMenuItem.getActionView();
		searchView.setVisibility(View.VISIBLE);

		_searchMenuItem.setVisible(true);
	}

	private void presentDirectoryFragment() {

		// Show/hide from user view

		Fragment suggestionFrag = this.getFragmentManager().findFragmentById(
				R.id.location_suggestion_fragment);
		performFragmentAnimation(suggestionFrag, false);

		Fragment directoryFrag = this.getFragmentManager().findFragmentById(
				R.id.directory_fragment);
		performFragmentAnimation(directoryFrag, true);

		// Collapsed the search box
		SearchView searchView = ((SearchView) _searchMenuItem.getActionView());
		searchView.setVisibility(View.INVISIBLE);

		_searchMenuItem.setVisible(false);
	}

	private void performFragmentAnimation(Fragment fragment, boolean show) {

		// The child manager hides and shows the fragments without rebuilding the options menu.
		// Through the manager that holds them, hiding this fragment would rebuild the menu without
		// the search field that this fragment adds, as a hidden fragment adds no items.
		FragmentManager fragmentManager = this
				.getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
				android.R.anim.fade_out);

		if (show) {
			fragmentTransaction.show(fragment);
		} else {
			fragmentTransaction.hide(fragment);
		}

		fragmentTransaction.commit();
	}

	/**
	 * The postcode is geocoded like any typed place name.
	 */
	public void setHomeLocation() throws NoAvailableLocationProviderException {
		setCustomLocation(SessionState.currentUser.postCode);
	}

	public void setCurrentLocation()
			throws NoAvailableLocationProviderException {

		// make sure an instance of LocationService is available
		initLocationService();

		// get the last known location from the LocationService
		Location currentLocation = _locationService.getLastKnownLocation();

		// With no last known location, the search values stay as they were, but the page is still
		// reloaded.
		if (currentLocation != null) {

			// set searchLocation props
			setSearchLocation(currentLocation.getLatitude(),
					currentLocation.getLongitude());
			setSearchLocationName(currentLocation.getLatitude(),
					currentLocation.getLongitude());
		}

		loadUrlWithParams();
		Log.e("tag", "setting current location to " + _searchLocationName);
	}

	/**
	 * A geocoding IOException is treated like no match: an alert is shown and nothing is reloaded.
	 */
	public void setCustomLocation(String location)
			throws NoAvailableLocationProviderException {

		// make sure an instance of LocationService is available
		initLocationService();

		// get the LocationFromPlacemark for the given location
		Address locationFromPlacemark = null;
		try {
			locationFromPlacemark = _locationService.getLocation(
					getActivity(), location);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (locationFromPlacemark != null) {

			// set searchLocation props
			setSearchLocation(locationFromPlacemark.getLatitude(),
					locationFromPlacemark.getLongitude());
			setSearchLocationName(_locationService
					.getLocationName(locationFromPlacemark));

			loadUrlWithParams();
		} else {
			SimpleAlertDialog
					.Show(getString(R.string.global_unableToReadLocation),
							getActivity());
		}

	}

	private void initLocationService()
			throws NoAvailableLocationProviderException {

		// Created lazily. If the constructor throws, the field stays null and the next call tries
		// again.
		if (_locationService == null) {
			_locationService = new LocationService(getActivity());
		}
	}

	private void setSearchLocation(double latitude, double longitude) {
		_searchLatitude = latitude;
		_searchLongitude = longitude;
	}

	/**
	 * Reverse geocodes the coordinates; an IOException leaves the name null, which the overload
	 * below replaces.
	 */
	private void setSearchLocationName(double latitude, double longitude) {
		String name = null;

		try {
			name = _locationService.getLocationName(getActivity(), latitude,
					longitude);
		} catch (IOException e) {
			e.printStackTrace();
		}

		setSearchLocationName(name);
	}

	private void setSearchLocationName(String name) {

		String searchLocationName = name;

		// A null or empty name is replaced by the unknown-location string resource.
		if (name == null || name.length() == 0) {
			searchLocationName = getActivity().getString(R.string.directory_unknown_location);
		}

		_searchLocationName = searchLocationName;

		// The button label is a format string filled with the chosen name.
		_locationButton.setText(String.format(
				getActivity().getString(R.string.directory_button_location),
				_searchLocationName));
	}

	private void loadUrlWithParams() {
		String url = getUrlWithParams();

		Log.e("tag", "directory loading " + url);

		this._webView.loadUrl(url);
		// A full load starts the page at its root, so the sub-menu flag is cleared.
		this._isInDirectorySubMenu = false;
	}

	// ----------------------------------------------------
	// DIRECTORY WEBVIEW DELEGATES
	// ----------------------------------------------------

	private void setupWebView() {
		_webView.getSettings().setJavaScriptEnabled(true);

		_webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				((BaseActivity) getActivity()).onProgressStart();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Any exception from the progress calls is printed so the callback still returns
				// normally.
				try {

					((BaseActivity) getActivity()).onProgressStop();

					((BaseActivity) getActivity()).onProgressStop();

					((BaseActivity) getActivity()).onProgressStop();

					super.onPageFinished(view, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				((BaseActivity) getActivity()).onProgressStop();

				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// If the URL is an email then ask to send the email.
				// If the URL is a telephone number then open the dialler.
				// Otherwise just let the webView load the page.

				boolean urlHandled = true;
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();

				// Returning true stops the WebView from loading the URL; false lets it load.
				if (scheme.equalsIgnoreCase("tel")) {
					// start the dialer
					Intent dialIntent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(dialIntent);
				} else if (scheme.equalsIgnoreCase("mailto")) {
					// set up the email dialer
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse(url));
					startActivity(Intent.createChooser(emailIntent,
							"Send email..."));
				} else if (scheme.equalsIgnoreCase("sendtoapp")) {

					// Not in a sub menu only when the "root" parameter is set.
					_isInDirectorySubMenu = !uri.getBooleanQueryParameter(
							"root", false);

				} else {

					// Let the web view load the page itself.
					_isInDirectorySubMenu = false;
					urlHandled = false;
				}

				return urlHandled;
			}
		});

		// The user agent string is the one declared at the top of the class.
		_webView.getSettings().setUserAgentString(iPhoneIos7Ua);
	}

}
