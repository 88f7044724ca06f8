/*
 * Hosts a Google map under the booking home screen and ties it to the activity lifecycle, device
 * location and nearby-vehicle refreshes. onCreate installs a touch listener and defers loadMap by
 * 100 ms. loadMapOnUI inflates the map view and requests the map asynchronously. onMapReady then
 * configures the map, adds a 500 m circle, asks the subclass for nearby vehicles and, when fine
 * location is granted, starts the location broker. On each camera idle the circle is recentred,
 * vehicles are fetched again once the centre has drifted outside it, and car icons are refreshed
 * for the zoom.
 */
package com.landavo.base.v5.activity.booking.homescreen;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.BaseDrawerAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.global.BuildFlavor;
import com.landavo.base.v5.lib.LocationStrategy.LocationServiceBroker;
import com.landavo.base.v5.lib.map.MapUtil;
import com.landavo.base.v5.util.LatLngVerifier;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Subclasses supply the vehicle fetch, reverse geocoding and pickup-address display through the
 * abstract methods at the end; most map helpers here do nothing while gMap is null.
 */
public abstract class HomeScreenWithMap extends HomeScreenWithDrawer implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * Created lazily by startBroker and reused on later starts; only stopBroker stops it.
     */
    private LocationServiceBroker broker;

    protected GoogleMap gMap;
    /**
     * Set once onMapReady receives a non-null map; animateCamera checks it together with gMap.
     */
    protected boolean mapReady;
    /**
     * Suppresses a single reverse geocode: MapSettled skips geocoding while it is true and then
     * clears it.
     */
    protected boolean requestAddressEnter;
    /**
     * Zoom used by the camera moves here; onMapReady and onCameraIdle reset it to 18.
     */
    protected float zoomLevel = 18.0f;

    /* Current location of user */
    protected LatLng currentLatLng;

    /**
     * Set to true by gotoLocation whenever the camera is sent to a device fix.
     */
    protected boolean isForCurrentLocation = true;

    /**
     * Incremented by calculateHighPowerLocation and set back to zero there while it does not
     * exceed 4; onResume also resets it.
     */
    protected int accuracyCounter = 0;


    // hashmap for nearestCars
    protected LinkedHashMap<String, CarMarker> markerLinkedHashMap = new LinkedHashMap<>();

    /**
     * Cleared by the first location update, and set again in onMapReady when fine location is
     * granted.
     */
    protected boolean updateNearByVehicles = true;
    /**
     * onCameraIdle removes every pending callback and message on this handler before it requests
     * vehicles.
     */
    protected Handler vehiclesHandler = new Handler();
    // whether location updates move the camera
    protected boolean updateLocation = true;
    /**
     * False from MapUnSettled until MapSettled, that is while the camera is being moved.
     */
    protected boolean mapSettled = true;// Map is stable
    /**
     * When false, touching the map leaves the pickup text alone and settling starts no reverse
     * geocode.
     */
    protected boolean doReverseGeocode = true;// Reverse geo coding required
    protected boolean isMarkersInitialized = false;// Markers initialized
    /**
     * Gates the vehicle requests that camera idle triggers when the map leaves the circle;
     * gotoLocation clears it for one build flavor.
     */
    protected boolean callNearByTask = true;
    /**
     * The 500 m circle added in onMapReady and recentred on each camera idle; its radius is how
     * far the map centre may move before vehicles are fetched again.
     */
    Circle circle;


    protected boolean callFromOnActivityResult; // forces a nearby vehicles update on the next camera idle

    protected MapTouchListener disableMapTouchListener;

    /**
     * Inflated by loadMapOnUI about 100 ms after onCreate, so lifecycle callbacks that run earlier
     * find it null and skip forwarding.
     */
    CustomMapView customMapView;
    /**
     * Kept so that the deferred loadMapOnUI can pass the creation bundle to the map view.
     */
    Bundle savedState;


    ////////////////////////////////////////////
    //PickUp anchor and Destination point on map
    ////////////////////////////////////////////

    Marker pickupMarker, destinationMarker;

    /**
     * Built in onMapReady at 0,0 with the A and B pin images.
     */
    MarkerOptions pickupMarkerOptions, destinationMarkerOptions;

    private LinkedHashMap<CarMarker, GeoPoint> markerGeoPointHashMap = new LinkedHashMap<>();


    /**
     * Epoch millis of the last location fix that moved the camera; a fix 3000 ms or less after it
     * is not applied.
     */
    private double locationUpdatedOn = 0;


    //#################################################################
    // Core methods
    //#################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default touch listener: a touch shows placeholder pickup text, settling may move
        // currentLatLng to the camera target and geocode it, and release calls mapSettled. It is
        // installed in onMapReady and in setUpMapIfNeeded.
        mapTouchListener = new MapTouchListener() {
            @Override
            public void MapTouched() {
                if (doReverseGeocode) {
                    setPickUpAddress("Updating...");

                }
                mapMoving();
            }

            @Override
            public void MapSettled() {

                isMarkersInitialized = false;

                // currentLatLng follows the camera only while acceptedOrNotPickedUp holds and
                // geocoding is on, and not when the screen was opened both from the menu and via
                // book again.
                if (gMap != null && acceptedOrNotPickedUp() && doReverseGeocode
                        && !(BaseDrawerAppCompatActivity.isFromMenu() && BaseDrawerAppCompatActivity.isFromBookAgain())) {
                    currentLatLng = gMap.getCameraPosition().target;
                }
                if (doReverseGeocode && !(BaseDrawerAppCompatActivity.isFromMenu() && BaseDrawerAppCompatActivity.isFromBookAgain())) {
                    if (!requestAddressEnter) {
                        startReverseGeocoding();
                    }
                }

                mapSettled = true;
                // Cleared after use, so only the settle right after an address entry skips
                // geocoding.
                requestAddressEnter = false;


            }

            @Override
            public void MapUnSettled() {
                mapSettled = false;


            }

            @Override
            public void MapReleased() {
                mapSettled();
            }
        };

        savedState = savedInstanceState;
        // Map creation is deferred by 100 ms, so customMapView is still null when the first
        // onStart and onResume run.
        performSelectorAfter(new Runnable() {
            public void run() {
                loadMap();
            }
        }, 100);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The null check skips map work when resume runs before the deferred load. Resetting
        // accuracyCounter restarts the provider fallback from zero.
        if (customMapView != null) {
            initMapIfNeeded();
            customMapView.onResume();
            accuracyCounter = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (customMapView != null) {
            customMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (customMapView != null) {
            customMapView.onDestroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (customMapView != null) {
            customMapView.onStop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (customMapView != null) {
            customMapView.onStart();
        }
    }

    void initMapIfNeeded() {
        // Results -1 and 1 both lead to map setup and 0 does nothing. -2 or any other value shows
        // the Play services error dialog with stopActivityListener.
        int googlePlayServiceAvailable = checkGooglePlayServices();
        switch (googlePlayServiceAvailable) {
            case -2:
                popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, getString(R.string.error_google_play_services),
                        stopActivityListener);
                break;
            case -1:
                setUpMapIfNeeded();
                break;
            case 0:
                break;
            case 1:
                setUpMapIfNeeded();
                break;
            default:
                popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, getString(R.string.error_google_play_services),
                        stopActivityListener);
        }
    }

    void loadMap() {
        // Inflation and view access are posted to the UI thread because loadMap runs from a
        // delayed runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadMapOnUI();
            }
        });
    }

    void loadMapOnUI() {
        FrameLayout mapPlaceHolder = findViewById(R.id.map_placeholder);
        // Inflating with a root attaches the layout to the placeholder and returns the
        // placeholder, whose subtree holds mapView.
        View customView = getLayoutInflater().inflate(R.layout.fragment_map, mapPlaceHolder);
        customMapView = customView.findViewById(R.id.mapView);
        // onCreate and onResume are forwarded here because the activity's own callbacks ran before
        // this view existed; getMapAsync later delivers onMapReady.
        customMapView.onCreate(savedState);
        customMapView.onResume();
        MapsInitializer.initialize(this);
        customMapView.getMapAsync(this);
    }






    @Override
    public void onCameraIdle() {
        CameraPosition cameraPosition = gMap.getCameraPosition();
        LatLng mapCenter = new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude);
        circle.setStrokeColor(Color.TRANSPARENT);
        circle.setCenter(mapCenter);
        zoomLevel = 18.0f;
        float results[] = new float[2];
        // Distance in metres from the user's position to the new centre. A 600 m pan exceeds the
        // 500 m radius and triggers a request; a 400 m pan does not unless
        // callFromOnActivityResult forces one.
        Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude,
                circle.getCenter().latitude, circle.getCenter().longitude,
                results);
        if ((results[0] > circle.getRadius() && callNearByTask) || callFromOnActivityResult) {
            // Pending refresh callbacks are dropped so that only this request runs.
            vehiclesHandler.removeCallbacksAndMessages(null);
            getNearByVehicleUpdate(mapCenter);
            callFromOnActivityResult = false;
        }

        // Each car's icon is picked again for the current zoom, so marker images track zooming.
        Iterator<CarMarker> iterator = markerLinkedHashMap.values().iterator();
        while (iterator.hasNext()) {
            CarMarker carMarker = iterator.next();
            Marker marker = carMarker.marker();
            String iconName = carMarker.iconName();
            if (iconName != null) {
                BitmapDescriptor icon = IconUtils.findIconByNameAndZoom(this, iconName, gMap.getCameraPosition().zoom);
                try {
                    marker.setIcon(icon);
                } catch (Throwable e) {
                    //possible invalid state, ignore this
                }
            }
        }
    }

    /**
     * Static, so the last fix is shared by every instance of the activity.
     */
    private static Double lastLat = 0.0, lastLng = 0.0;

    @Override
    public void onLocationUpdate(Location location) {
        lastLat = location.getLatitude();
        lastLng = location.getLongitude();

        // locationUpdatedOn starts at 0, so the first fix always qualifies. With fixes at 0 s, 2 s
        // and 4 s, the camera moves at 0 s and at 4 s only, and only while updateLocation is true.
        double currentTime = System.currentTimeMillis();
        double timeDiff = (currentTime - locationUpdatedOn);

        if (updateLocation && timeDiff > 3000) {
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLngVerifier.verify(new LatLng(currentLatLng.latitude, currentLatLng.longitude)), zoomLevel));
            popupDialogManager.hideWaitMessage();
            locationUpdatedOn = System.currentTimeMillis();
        } else {
            // The wait message is hidden on every fix, whether or not the fix moved the camera.
            popupDialogManager.hideWaitMessage();
        }

        if (updateNearByVehicles) {
            updateNearByVehicles = false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        customMapView.init(googleMap,this);
        gMap = googleMap;
        pickupMarkerOptions = MapUtil.createMarker(this, new LatLng(0, 0), R.drawable.icon_a_pin);
        destinationMarkerOptions = MapUtil.createMarker(this, new LatLng(0, 0), R.drawable.icon_b_pin);
        sharedPreferencesHelper.getCurrentLocationAddress();
        if (gMap != null) {
            mapReady = true;
            gMap.setTrafficEnabled(false);
            // The my-location dot is shown only with fine location; the built-in my-location
            // button stays hidden below.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                gMap.setMyLocationEnabled(true);
            }
            UiSettings uiSettings = gMap.getUiSettings();
            uiSettings.setCompassEnabled(false);
            uiSettings.setTiltGesturesEnabled(true);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setScrollGesturesEnabled(true);

            if (CabsAppCompatActivity.checkLocationPermission(this)) {
                gMap.setMyLocationEnabled(true);
            }

            gMap.setOnCameraIdleListener(this);
            gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // Returning true consumes marker taps, so the default info window and centring on the
            // tapped marker do not happen.
            gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return true;
                }
            });

            // Uses currentLatLng, which must already hold a position when the map arrives.
            circle = gMap.addCircle(new CircleOptions()
                    .center(new LatLng(currentLatLng.latitude, currentLatLng.longitude))
                    .radius(500));

            // The first request for nearby taxis can come back before the map could show them.
            getNearByVehicleUpdate(currentLatLng);

            zoomLevel = 18.0f;
        }

        // The broker starts only with fine location, and updateNearByVehicles is re-armed so that
        // the next fix clears it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            updateNearByVehicles = true;
            startBroker();
        }
        // The touch listener goes on after configuration, so touches before the map is ready do
        // not reach it.
        setMapTouchListener(mapTouchListener);
    }

    /**
     * If the broker cannot be constructed, the stack trace is printed and the activity finishes
     * without starting location updates.
     */
    private void startBroker() {
        if (broker == null) {
            try {
                broker = new LocationServiceBroker(this,this);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
                return;
            }
        }
        broker.start(30000, true, false);
    }

    boolean checkLocationPermission() {
        // Either a fine or a coarse grant is enough here, while onMapReady and setUpMapIfNeeded
        // test fine location only.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }




    /**
     * Issues an 800 ms animation to the fix, then a second camera-position animation to the same
     * target and zoom.
     */
    void gotoLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
        cameraPositionBuilder.zoom(zoomLevel);
        cameraPositionBuilder.target(latLng);
        gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel), 800, null);
        // For one build flavor, reaching a fix turns off the vehicle requests triggered by camera
        // idle.
        if (BuildFlavor.SILVER_SERVICE.value.equalsIgnoreCase("goldcoast"))
            callNearByTask = false;
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()));
        isForCurrentLocation = true;
    }

    /* moves to the last fused location; falls back to a high power provider when it is missing or inaccurate */
    protected void gotoGPS() {

        if (gMap != null) {
          // Jumps at once to the stored position, if any, before the asynchronous last-location
          // lookup may move the camera again.
          if (currentLatLng != null) {
                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLngVerifier.verify(currentLatLng), zoomLevel));
            }
            if (checkLocationPermission()) {
                FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                locationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            // A fix with an accuracy radius of 30 m or less is used directly,
                            // while a coarser fix or no fix takes the LocationManager path. For
                            // example, a 12 m fix moves the camera and a 45 m fix goes through
                            // calculateHighPowerLocation.
                            if (location.getAccuracy() <= 30) {
                                Log.d("accuracy ", "418 " + String.valueOf(location.getAccuracy()));
                                gotoLocation(location);
                            } else if (location.getAccuracy() > 30) {
                                calculateHighPowerLocation(location);
                            }
                        } else {
                            calculateHighPowerLocation(location);
                        }
                    }
                });
            }
        }
    }
   /* moves to the last known location of the best enabled provider */

    public void calculateHighPowerLocation(Location fusedLocation) {
        String bestProvider;

        Criteria criteria = new Criteria();

        // accuracyCounter is reset to 0 in the else branch and in onResume.
        accuracyCounter += 1;

        if (accuracyCounter > 4) {

            // Fine accuracy at low power, with altitude, speed and bearing required and cost
            // allowed.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAltitudeRequired(true);
            criteria.setSpeedRequired(true);
            criteria.setCostAllowed(true);
            criteria.setBearingRequired(true);
        } else {
            accuracyCounter = 0;

            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAltitudeRequired(true);
            criteria.setSpeedRequired(true);
            criteria.setCostAllowed(true);
            criteria.setBearingRequired(true);
        }

        LocationManager locationManager;

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Passing true limits the choice to providers that are currently enabled.
        bestProvider = locationManager.getBestProvider(criteria, true);

        // A missing provider or a missing last fix ends in an exception here, which is printed and
        // leaves the camera where it was.
        try {

            Location location;

            if (checkLocationPermission()) {
                location = locationManager.getLastKnownLocation(bestProvider);
                Log.d("accuracy", "434 " + String.valueOf(location.getAccuracy()));
                gotoLocation(location);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //#################################################################
    // Location Updates
    //#################################################################


    protected void stopBroker() {
        // Does nothing until startBroker has created a broker.
        if (broker != null) broker.stop();
    }



    //#################################################################
    // Map operations
    //#################################################################

    //region map operations
    protected void animateCamera(CameraUpdate update, int duration, GoogleMap.CancelableCallback callback) {
        // Ignored until onMapReady has delivered a map.
        if (gMap != null && mapReady)
            gMap.animateCamera(update, duration, callback);
    }

    protected void addMapRoute(PolylineOptions options) {
        if (gMap != null)
            gMap.addPolyline(options);
    }

    protected void clearMap() {
        if (gMap != null)
            gMap.clear();
    }

    /**
     * Returns null while no map exists, so callers must check the result.
     */
    protected Marker addMarker(MarkerOptions markerOptions) {
        Marker m = null;
        if (gMap != null)
            m = gMap.addMarker(markerOptions);
        return m;
    }

    /**
     * Null until the map is ready.
     */
    protected CameraPosition getCameraPosition() {
        CameraPosition position = null;
        if (gMap != null)
            position = gMap.getCameraPosition();
        return position;
    }

    protected void setMapPadding(int left, int top, int right, int bottom) {
        if (gMap != null)
            gMap.setPadding(left, top, right, bottom);
    }

    //endregion

    //#################################################################
    // Utility methods
    //#################################################################

    //region utility methods

    protected void addListeners() {
        // Alternative listener that only re-enables gestures when the map is touched; it has no
        // effect until it is passed to setMapTouchListener.
        disableMapTouchListener = new MapTouchListener() {
            @Override
            public void MapTouched() {
                if (gMap != null) {
                    gMap.getUiSettings().setAllGesturesEnabled(true);
                    gMap.getUiSettings().setZoomGesturesEnabled(true);
                }
            }

            @Override
            public void MapSettled() {

            }

            @Override
            public void MapUnSettled() {

            }

            @Override
            public void MapReleased() {

            }
        };
    }


    /**
     * Before a map exists, installs the default touch listener and requests the map, which leads
     * to onMapReady; afterwards it only restarts location updates when fine location is granted.
     * It needs customMapView, which exists only after loadMapOnUI.
     */
    protected void setUpMapIfNeeded() {
        if (gMap == null) {
            customMapView.setMapTouchListener(mapTouchListener);
            customMapView.getMapAsync(this);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startBroker();
        }
    }

    protected void setMapTouchListener(MapTouchListener listener) {
        if (customMapView != null) {
            customMapView.setMapTouchListener(listener);
        }
    }

    protected boolean isMarkerInsideVisibleRegion(Marker marker) {
        // False when there is no map; otherwise tests the marker position against the bounds
        // currently visible on screen.
        return gMap != null && gMap.getProjection().getVisibleRegion().latLngBounds.contains(marker.getPosition());
    }

    //endregion


    //#################################################################
    // Abstract methods
    //#################################################################

    //region abstract methods

    protected abstract void getNearByVehicleUpdate(LatLng center);

    /**
     * Called from MapSettled after the camera settles, unless geocoding is off, an address was
     * just entered, or the screen was opened from the menu via book again.
     */
    protected abstract void startReverseGeocoding();

    /**
     * Receives placeholder text while the map is being dragged.
     */
    protected abstract void setPickUpAddress(String addressPickUp);

    protected abstract void setPickUpAddress(BccAddress addressPickUp);

    /**
     * Decides whether settling moves currentLatLng to the camera target.
     */
    protected abstract boolean acceptedOrNotPickedUp();

    //endregion


    public void mapAttached(CustomMapFragment customMapFragment) {
        // Runs the same Play services check and setup path as onResume.
        initMapIfNeeded();
    }

}
