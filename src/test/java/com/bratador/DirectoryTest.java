/*
 * Tests the directory tab of the landing page. Geocoder is replaced by a shadow that knows one
 * place, and the device's last known position is set to that place. The test then checks the page
 * URL that the tab loads for the current position, for the home menu item and for a searched name.
 * It also checks the search suggestions, the alert for a name the shadow does not know, and Back
 * being handled inside the page.
 */
package com.bratador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import com.bratador.screens.main.BratadorPagerActivity;
import com.groupapp.app.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The shadow below replaces Geocoder for every test in this class.
 */
@Config(shadows = DirectoryTest.ShadowPlaces.class)
public class DirectoryTest extends AppTestBase {

    /** The geocoder for these tests: it knows Guildford by name, by post code and by position. */
    @Implements(Geocoder.class)
    public static class ShadowPlaces {
        /**
         * One address, whose locality and coordinates reappear in every expected URL as
         * lat=51.24&lng=-0.57&loc=Guildford.
         */
        private static List<Address> guildford() {
            Address address = new Address(Locale.UK);
            address.setLocality("Guildford");
            address.setLatitude(51.24);
            address.setLongitude(-0.57);
            List<Address> found = new ArrayList<>();
            found.add(address);
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // "GU1 1AA" is the post code that AppTestBase.newAccount registers with, so the home
            // menu item resolves here too. Any other name, such as "Atlantis", gives an empty
            // list.
            return name.equals("Guildford") || name.equals("GU1 1AA") ? guildford() : new ArrayList<>();
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only the latitude is compared, within 0.1. A latitude of 51.3 matches, 51.4 does
            // not, and the longitude is ignored.
            return Math.abs(latitude - 51.24) < 0.1 ? guildford() : new ArrayList<>();
        }
    }

    private static WebView directory(BratadorPagerActivity activity) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        return waitFor(() -> {
            WebView web = (WebView) activity.findViewById(R.id.directory_webView);
            // The tab's fragments are created after the pager's layout and the page loads
            // asynchronously, so this waits until the web view exists and has loaded a URL.
            return web != null && shadowOf(web).getLastLoadedUrl() != null ? web : null;
        });
    }

    private static String loaded(WebView web) {
        // The server's base URL is cut off so that only the path and query are compared; every URL
        // checked this way must start with that base.
        return shadowOf(web).getLastLoadedUrl().substring(server.baseUrl().length());
    }

    @Test
    public void theDirectoryLoadsForThePostCodeTheCurrentLocationAndASearchedPlace() throws Exception {
        signedIn();
        // A group gives the directory page something to list; the name check against the fetched
        // page relies on it.
        createGroup("pw");
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(51.24);
        here.setLongitude(-0.57);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With the network provider enabled and this position known, the tab takes the current
        // location rather than a default one.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        BratadorPagerActivity activity = LandingTest.landing();
        WebView web = directory(activity);
        // The current location replaces the default one as soon as the tab shows.
        assertEquals("directory?lat=51.24&lng=-0.57&loc=Guildford", loaded(web));
        assertEquals("Near Guildford", ((Button) activity.findViewById(R.id.directory_button_location)).getText().toString());
        // The page is fetched again over HTTP from the test server to check its content, which the
        // shadow web view does not render.
        String page = new String(new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes());
        assertTrue(page, page.contains(server.groups.values().iterator().next().name));

        // Removing the known position and blanking the web view makes the next URL come from the
        // home item's post code and not be left over from the earlier load.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        web.loadUrl("about:blank");
        // FEATURE_CONTEXT_MENU routes the item through onContextItemSelected, which reaches the
        // directory fragment's handler.
        activity.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.directory_location_menu_home));
        assertEquals("directory?lat=51.24&lng=-0.57&loc=Guildford", loaded(web));

        activity.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.directory_location_menu_search));
        // What choosing Search posted runs first, as the app runs it, and the search field must still be in the menu.
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.directory_search).getActionView();
        // Without submitting, the text change only drives the suggestion lookup.
        search.setQuery("Gu", false);
        ListView suggestions = waitFor(() -> {
            // The suggestion list counts as ready only once it shows and holds at least one item.
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            return list != null && list.isShown() && list.getAdapter().getCount() > 0 ? list : null;
        });
        assertEquals("Guildford", suggestions.getAdapter().getItem(0));

        web.loadUrl("about:blank");
        // Submitting the query resolves the name through the shadow geocoder and loads that
        // place's URL.
        search.setQuery("Guildford", true);
        assertEquals("directory?lat=51.24&lng=-0.57&loc=Guildford", loaded(web));

        // The shadow gives no address for this name, and the app answers with an alert.
        search.setQuery("Atlantis", true);
        assertEquals(activity.getString(R.string.global_unableToReadLocation), alertText());

        // In one of the page's own menus, Back goes back there before it leaves the landing page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sendtoapp://menu?root=false"));
        // This goes through BratadorPagerActivity.onBackPressed, which asks the directory fragment
        // first. The fragment loads the page's own back script instead of letting the activity
        // close.
        activity.onBackPressed();
        assertEquals("javascript:pageBack();", shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }
}
