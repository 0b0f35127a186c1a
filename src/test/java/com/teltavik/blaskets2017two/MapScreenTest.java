/*
 * Robolectric tests of the map screen, opened through the menu. With English stored and the
 * location permissions granted, the test expects English tab titles and pins, the mappin icon,
 * my-location turned on, and tabs that switch the map type. With neither, it expects a permission
 * request, Irish titles, default markers and my-location turned off. After back, the pager shows
 * again and the MapView delivers no map.
 */
package com.teltavik.blaskets2017two;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.View;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Test
    public void mapWithLocationShowsEnglishPinsAndSwitchesType() {
        // commit writes at once, so the preference is in place before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("English_Or_Irish", Context.MODE_PRIVATE)
                .edit().putString("language", "english").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = openMap();
        GoogleMap map = map(activity);

        TabHost tabs = activity.findViewById(R.id.tabHost);
        assertEquals("Map", tabTitle(tabs, "Tab One"));
        assertEquals("Satellite", tabTitle(tabs, "Tab Two"));
        List<Marker> markers = map.getMarkers();
        // One marker for each of the 17 map pins, in the order of the map_pins array.
        assertEquals(17, markers.size());
        // Marker 12 is the thirteenth pin, which under the English preference is titled Peig's
        // House.
        assertEquals("Peig's House", markers.get(12).getTitle());
        assertEquals(R.drawable.mappin, markers.get(12).getIcon().getResourceId());
        assertTrue(map.isMyLocationEnabled());
        // The camera target and zoom are compared exactly, with a tolerance of 0.
        assertEquals(52.13298, map.getCamera().getTarget().latitude, 0);
        assertEquals(-10.462444, map.getCamera().getTarget().longitude, 0);
        assertEquals(12, map.getCamera().getZoom(), 0);

        // Tab index 1 selects the satellite view and index 0 goes back to the normal map.
        tabs.setCurrentTab(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        tabs.setCurrentTab(0);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void mapWithoutLocationAsksForItAndShowsIrishPins() {
        // No language is stored and no permission is granted, so the Irish titles and the
        // permission request are expected.
        MainActivity activity = openMap();
        GoogleMap map = map(activity);

        // Coarse location is requested before fine.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        TabHost tabs = activity.findViewById(R.id.tabHost);
        assertEquals("Léarscáil", tabTitle(tabs, "Tab One"));
        assertEquals("Satailíte", tabTitle(tabs, "Tab Two"));
        assertEquals(17, map.getMarkers().size());
        assertEquals("Tigh Pheig Sayers", map.getMarkers().get(12).getTitle());
        // In this case the marker has no custom icon.
        assertNull(map.getMarkers().get(12).getIcon());
        assertFalse(map.isMyLocationEnabled());
        assertEquals(12, map.getCamera().getZoom(), 0);

        MapView view = activity.findViewById(R.id.map_dashBoard);
        // Back pops the map screen, so the back-stack listener shows the pager again.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tour_pager).getVisibility());
        GoogleMap[] left = new GoogleMap[1];
        // After the screen is left, getMapAsync never delivers a map, so left[0] stays null.
        view.getMapAsync(googleMap -> left[0] = googleMap);
        shadowOf(getMainLooper()).idle();
        assertNull(left[0]);
    }

    private static MainActivity openMap() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The menu click runs show, and idling the looper commits its fragment transaction.
        shadowOf(activity).clickMenuItem(R.id.menu_map);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static GoogleMap map(MainActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map_dashBoard)).getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    private static String tabTitle(TabHost tabs, String tag) {
        // The tab's indicator label is read through the TabSpec shadow.
        return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorLabel();
    }
}
