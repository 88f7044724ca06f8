/*
 * Hosts a CustomMapView in a fragment, passes the fragment's lifecycle calls on to it and waits
 * for the GoogleMap asynchronously. When the map is ready, the camera is placed on the stored
 * current-location address or on a fixed default, the view is initialized with the map, and the
 * mapReady hook runs. An activity that implements HomeScreenWithMap is told about the fragment
 * once its view exists.
 */
package com.landavo.base.v5.activity.booking.homescreen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.base.v5.R;
import com.landavo.base.v5.base.BaseFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public class CustomMapFragment extends BaseFragment implements OnMapReadyCallback
{

    /**
     * Set in onCreateView, so setMapTouchListener, getMapAsync and the lifecycle calls that use it
     * must not run before the view is created.
     */
    CustomMapView mapView;
    /**
     * Null until onMapReady runs, so getMap returns null before the map has loaded.
     */
    GoogleMap map;
    Bundle savedState;

    @Override
    public void onCreate (Bundle savedinstance)
    {
        super.onCreate(savedinstance);
        // Kept because onCreateView hands this creation bundle, not its own argument, to the map
        // view's onCreate.
        savedState = savedinstance;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle instance)
    {
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        mapView = v.findViewById(R.id.mapView);
        mapView.onCreate(savedState);
        mapView.onResume();
        MapsInitializer.initialize(getActivity());
        mapView.getMapAsync(this);
        return v;
    }

    @Override
    public void onViewCreated (View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() instanceof HomeScreenWithMap)
            ((HomeScreenWithMap)getContext()).mapAttached(this);

    }

    public void setMapTouchListener (MapTouchListener listener)
    {
        mapView.setMapTouchListener(listener);
    }

    public GoogleMap getMap ()
    {
        return map;
    }

    public void getMapAsync (OnMapReadyCallback callback)
    {
        mapView.getMapAsync(callback);
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause ()
    {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory ()
    {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady (GoogleMap googleMap)
    {
        map = googleMap;
        BccAddress currentLocationAddress = sharedPreferencesHelper.getCurrentLocationAddress();
        // Default camera position when no current location is stored
        LatLng latLng = new LatLng(-37.8136, 144.9631);
        if (currentLocationAddress != null && currentLocationAddress.geoPoint != null)
            latLng = new LatLng(currentLocationAddress.geoPoint.latitude,
                    currentLocationAddress.geoPoint.longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f));
        mapView.init(map,getActivity());
        // Empty here and called last, after map and mapView are set up, so a subclass override can
        // rely on getMap.
        mapReady();
    }

    public void mapReady ()
    {

    }

}
