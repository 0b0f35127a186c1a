/*
 * Shows a map with two tabs that switch one GoogleMap between normal and satellite rendering, and
 * adds one marker per place returned by MapLocationAllPins, titled in English or Irish.
 * onCreateView reads the language preference, asks the host activity for location permissions when
 * neither is granted, builds the tabs and requests the map asynchronously. The map callback stores
 * the map in mGoogleMap, which the tab listener also reads, so a tab change before the map is
 * ready does nothing. The fragment forwards its resume, pause, destroy-view and low-memory events
 * to the MapView, and attaching fails unless the host implements OnFragmentInteractionListener.
 */
package com.teltavik.blaskets2017two.Fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.teltavik.blaskets2017two.R;
import com.teltavik.blaskets2017two.entities.MapLocation;
import com.teltavik.blaskets2017two.util.MapLocationAllPins;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Request code for requestPermissions; because the request goes through the activity, the
     * activity's permission callback receives this code, not this fragment.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Stays null until the getMapAsync callback runs, which is why the tab listener checks it
     * before changing the map type.
     */
    private GoogleMap mGoogleMap;
    private MapView mMapView;
    /**
     * Only the exact value "english" selects English tab labels and marker titles; any other
     * value, including the empty default, selects Irish.
     */
    private String language;
    private Location myLocation;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private TabHost tabHost;

    public MapFragment() {
    }

    /**
     * Both strings go into the arguments bundle so that onCreate can read them back, including
     * after the fragment is recreated.
     */
    public static MapFragment newInstance(String param1, String param2) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        // The choice is stored under "language" in the "English_Or_Irish" preferences; with no
        // stored value the empty default leads to the Irish branches.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("English_Or_Irish", Context.MODE_PRIVATE);
        language = sharedPreferences.getString("language", "");

        // The request is made only when both fine and coarse location are missing; if either one
        // is granted, no dialog is shown.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            final List<String> permissionsList = new ArrayList<String>();
            int coarsePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int finePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            // Each permission that is not yet granted is added, so the request lists only what is
            // missing.
            if (coarsePermission != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (finePermission != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);

            if (!permissionsList.isEmpty()) {
                // The view does not wait for the user's answer, so the map callback checks the
                // permissions again when it runs.
                ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        }

        tabHost = v.findViewById(R.id.tabHost);
        // A TabHost found with findViewById must have setup() called before any tab is added.
        tabHost.setup();

        getActivity().getResources().getIdentifier("infotextselector", "drawable", getActivity().getPackageName());

        // The tags "Tab One" and "Tab Two" are the ids that onTabChanged receives, so renaming a
        // tag also requires changing the listener.
        TabHost.TabSpec spec = tabHost.newTabSpec("Tab One");
        spec.setContent(R.id.tab1);
        if (language.matches("english")) {
            spec.setIndicator("Map");
        } else {
            spec.setIndicator("Léarscáil");
        }
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Tab Two");
        spec.setContent(R.id.tab2);
        if (language.matches("english")) {
            spec.setIndicator("Satellite");
        } else {
            spec.setIndicator("Satailíte");
        }
        tabHost.addTab(spec);

        // Both tabs show the same map; a tab change only switches the map type between normal and
        // satellite.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {

                if (tabId == "Tab One") {
                    if (mGoogleMap != null) {
                        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                } else if (tabId == "Tab Two") {
                    if (mGoogleMap != null) {
                        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                }
            }
        });

        mMapView = v.findViewById(R.id.map_dashBoard);

        try {
            // The Maps classes are initialised before BitmapDescriptorFactory is used for the
            // marker icons; a failure here is only printed and setup continues.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callback runs later, after this method has returned the view, so everything that
        // needs the map happens inside it.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;

                // The my-location layer is turned on only when both permissions are granted;
                // otherwise the else branch adds the same places with the default marker icon and
                // no location layer.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mGoogleMap.setMyLocationEnabled(true);
                    mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
                    mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);

                    ArrayList<MapLocation> mapLocations;
                    MapLocationAllPins mapLocationAllPins = new MapLocationAllPins(getActivity());
                    mapLocations = mapLocationAllPins.returnAll();

                    if (language.matches("english")) {
                        // One marker per MapLocation with the custom pin, titled by getName; the
                        // Irish branch differs only in using getNameIrish.
                        for (int i = 0; i < mapLocations.size(); i++) {
                            mGoogleMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mappin))
                                    .position(new LatLng(mapLocations.get(i).getLatitude(), mapLocations.get(i).getLongitude()))
                                    .title(mapLocations.get(i).getName()));
                        }
                    } else {
                        for (int i = 0; i < mapLocations.size(); i++) {
                            mGoogleMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mappin))
                                    .position(new LatLng(mapLocations.get(i).getLatitude(), mapLocations.get(i).getLongitude()))
                                    .title(mapLocations.get(i).getNameIrish()));
                        }
                    }
                    // The camera moves to this fixed coordinate at zoom 12 in both branches,
                    // whatever the device location is.
                    double lat = 52.13298;
                    double lon = -10.462444;

                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 12));

                } else {

                    ArrayList<MapLocation> mapLocations;
                    MapLocationAllPins mapLocationAllPins = new MapLocationAllPins(getActivity());
                    mapLocations = mapLocationAllPins.returnAll();

                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
                    mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);
                    double lat = 52.13298;
                    double lon = -10.462444;
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 12));

                    if (language.matches("english")) {
                        for (int i = 0; i < mapLocations.size(); i++) {
                            mGoogleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(mapLocations.get(i).getLatitude(), mapLocations.get(i).getLongitude()))
                                    .title(mapLocations.get(i).getName()));
                        }
                    } else {
                        for (int i = 0; i < mapLocations.size(); i++) {
                            mGoogleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(mapLocations.get(i).getLatitude(), mapLocations.get(i).getLongitude()))
                                    .title(mapLocations.get(i).getNameIrish()));
                        }
                    }
                }
            }
        });

        // The MapView needs its own onCreate with the saved state before it can draw, and onResume
        // here lets it render without waiting for the fragment's onResume.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        if (myLocation != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 14));
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding is required because MapView does not follow the fragment lifecycle on its
        // own.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Called from onDestroyView, because the MapView belongs to the view that is being
        // destroyed.
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Passes the Uri to the host only while it is attached; after onDetach the listener is null
     * and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so the mistake appears
        // as soon as the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The interface method is left empty; the anonymous callback passed to getMapAsync is what
     * configures the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
