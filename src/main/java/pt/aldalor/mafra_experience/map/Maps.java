/*
 * Shows points of interest on a Google map with a bottom-sheet list sorted by distance. It shows
 * one of three sets: every item whose category is not "Route_Point", the stops of one route drawn
 * with its GPX track, or a single item chosen through the arguments. onCreate reads the arguments
 * and builds the location client. onCreateView adds the map fragment after a short delay, and
 * onMapReady fills the shared items list, draws a marker for each item and places the camera.
 * markerMap and infosMap link markers and items both ways, and the list adapter, info windows,
 * marker bounce and tag filter read them. Location updates start when the client connects and stop
 * in onPause; each one rewrites the stored distances and redraws the markers.
 */
package pt.aldalor.mafra_experience.map;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import needle.Needle;

import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.options.Image;
import pt.aldalor.backend.database.tables.options.Points;
import pt.aldalor.backend.database.tables.options.Tag;
import pt.aldalor.backend.database.tables.options.TagInfo;
import pt.aldalor.mafra_experience.App;
import pt.aldalor.mafra_experience.MainActivity;
import pt.aldalor.mafra_experience.R;
import pt.aldalor.mafra_experience.Utils;
import pt.aldalor.mafra_experience._libraries.MapBehavior;
import pt.aldalor.mafra_experience._libraries.augmented_reality.ARActivity;
import pt.aldalor.mafra_experience.lists.small_rows_list.InfoDetailFragment;

public class Maps extends Fragment implements GoogleApiClient.ConnectionCallbacks, IMap, OnMapReadyCallback, LocationListener, ResultCallback<LocationSettingsResult> {

    /**
     * Bottom-sheet behaviour of the points list; it is set up in setupBottomSheet and collapsed
     * again whenever a row's target is tapped.
     */
    MapBehavior mapBehavior;
    /**
     * Last known location, read once in onConnected when the location permission check passes.
     */
    Location location;
    protected Map<String, Marker> markers;
    public Activity activity;
    /**
     * Items shown in both the list and on the map. OrderAdapter reads this field on every call, so
     * giving it a new list and then calling notifyDataSetChanged is enough to refresh the rows.
     */
    private List<InfoItem> items;
    /**
     * Marker to item, filled on the main thread as each marker is added. The info window and its
     * long-click handler use it to find the item behind a marker.
     */
    private Map<Marker, InfoItem> markerMap;
    /**
     * Item to marker, the reverse of markerMap. A row's target button uses it to bounce the
     * matching marker, and checks that the key exists because markers are added after the list is
     * shown.
     */
    private Map<InfoItem, Marker> infosMap;
    /**
     * -1 means no single item was requested. Any other value comes from the "infoId" argument, and
     * then onMapReady shows only that item.
     */
    private int infoId = -1;
    /**
     * Tag names ticked in the filter dialog. They persist between openings of the dialog, so
     * FilterAdapter can show the earlier ticks.
     */
    private List<String> filters = new ArrayList<>();
    private ListView listView;
    private View map;

    /**
     * These stay -1 unless the "infoId" argument is present. They are used only as the camera
     * target for that single item in onMapReady.
     */
    private double longitude = -1;
    private double latitude = -1;
    /**
     * When true, the map shows all non-route items and the tag filter button is visible. When
     * false, it shows the points of the route in idRoute, if there is one.
     */
    private Boolean mapa = false;

    /**
     * -1 means no route was requested, so getAllPointsContext then returns an empty list when mapa
     * is false.
     */
    private int idRoute = -1;
    /**
     * Cleared after the first onConnected, so the last known location is read only once per
     * fragment instance.
     */
    private boolean FIRST_TIME = true;

    /**
     * Snippet given to each marker made in setupPointsOfInterest. InfoWindowAdapter builds its
     * custom window only for markers that carry it.
     */
    private static final String POINT = "dummy";

    private static final long MAX_RESULTS = 100;
    private static final int DEFAULT_ZOOM = 15;
    private static final int LOCATION_PERMISSIONS = 125;
    private static final float MAX_VISIBILITY_TOP_BAR = 1.0f;
    /**
     * Used for two things: as a 50 ms delay before the map fragment is set up, and as a 50 px top
     * offset when a list row is scrolled into view.
     */
    private static final int OFFSET = 50;

    /**
     * Balanced-power request that asks for an update about every 90 s and accepts them no faster
     * than every 60 s. The settings check and startLocationUpdates both use it.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(90000)
            .setFastestInterval(60000);

    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Set to true once the first putGPXPointsinMap overload draws a track, and saved to
     * preferences under "polygonVisible".
     */
    private boolean polygonVisible;
    private SharedPreferences preferences;
    private Polyline polygon;
    private Polyline polygon2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before the client is built, so infoId, mapa and idRoute are fixed
        // before onMapReady runs. A missing key leaves the -1 or false default in place.
        super.onCreate(savedInstanceState);
        items = new ArrayList<>();
        activity = getActivity();
        preferences = App.Companion.getInstance().preferences;


        if(getArguments() != null && getArguments().containsKey("infoId")){
            longitude = getArguments().getDouble("longitude");
            latitude = getArguments().getDouble("latitude");
            infoId = getArguments().getInt("infoId");
        }

        if(getArguments() != null && getArguments().containsKey("mapa")){
            mapa = getArguments().getBoolean("mapa");
        }

        if(getArguments() != null && getArguments().containsKey("idRoute")){
            idRoute= getArguments().getInt("idRoute");
        }

        // The client only reports connection success to this fragment. onResume connects it, and
        // onConnected then starts location updates.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        markerMap = new HashMap<>();
        infosMap = new HashMap<>();
        markers = new HashMap<>();

        // The settings request must exist before it is checked, because checkLocationSettings
        // reads mLocationSettingsRequest.
        buildLocationSettingsRequest();
        checkLocationSettings();
    }

    /**
     * getAllPointsContext clears items, fills it and returns that same list, so this sort reorders
     * items in place. The nearest item comes first and the map camera later centres on it.
     */
    private  void getPointsOfInterest(){
        items.clear();
        Collections.sort(getAllPointsContext(mapa, idRoute), new SortByDistance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.maps, container, false);

        // Keeps the screen on while the map is visible. onDestroyView clears this flag again.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        map = view.findViewById(R.id.map);
        listView = view.findViewById(R.id.listViewMap);
        // Transcript mode lets the list scroll to the bottom when the data changes while it is
        // already at the bottom.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listView.setEmptyView(view.findViewById(android.R.id.empty));

        Utils.INSTANCE.navigationBar(view, getString(R.string.map), activity);

        // The sheet is set up before the map is requested. This way mapBehavior exists before any
        // row's target button can collapse it.
        setupBottomSheet(view);

        // The map fragment is looked up or created off the main thread, then the map is requested on the main thread
        new Handler().postDelayed(()-> Needle.onBackgroundThread().execute(() -> {
            // The isAdded checks here and on the main thread stop work when the fragment has left
            // its activity during the 50 ms delay or the thread hop. Without them,
            // getChildFragmentManager and getMapAsync would run on a detached fragment.
            if (!isAdded()) {
                return;
            }

            SupportMapFragment mapFragment =
                    (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            if (mapFragment == null) {
                final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                mapFragment = SupportMapFragment.newInstance();
                // commitAllowingStateLoss lets the commit go ahead even after the activity has
                // saved its state, since this runs from a delayed background task.
                ft.replace(R.id.map, mapFragment).commitAllowingStateLoss();
            }
            SupportMapFragment finalMapFragment = mapFragment;
            Needle.onMainThread().execute(() -> {
                if (!isAdded()) {
                    return;
                }

                finalMapFragment.getMapAsync(Maps.this);
            });
        }), OFFSET);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Utils.CAMERA_AND_LOCATION_PERMISSIONS:
                //If permissions are granted
                if (Utils.INSTANCE.checkGrantedPermissions(grantResults))
                    startActivity(new Intent(getActivity(), ARActivity.class));
                break;
            // 125 is this fragment's own request code for location access; a denial shows a short
            // toast.
            case LOCATION_PERMISSIONS:
                // If permission are denied
                if (!Utils.INSTANCE.checkGrantedPermissions(grantResults)) {
                    Toast.makeText(getActivity(), getString(R.string.acess_denied), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Reports whether the GPS provider is switched on; it does not check whether location
     * permission was granted.
     */
    protected boolean verifyGPS() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void setupBottomSheet(View view) {
        View mapPointsLayout = view.findViewById(R.id.map_points);
        mapPointsLayout.setVisibility(View.VISIBLE);
        final View checkPois = view.findViewById(R.id.check_pois);
        final ImageView leftArrow = view.findViewById(R.id.left_arrow);
        final ImageView rightArrow = view.findViewById(R.id.right_arrow);
        final TextView checkPoisText = view.findViewById(R.id.check_pois_text);

        // The sheet starts collapsed. The listener rotates both arrows by 90° when it expands and
        // by -90° when it collapses, and switches the label text to match.
        mapBehavior = MapBehavior.from(view.findViewById(R.id.map_points));
        mapBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        leftArrow.setRotation(90.0f);
                        rightArrow.setRotation(90.0f);
                        checkPoisText.setText(R.string.pontos_interesse);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        leftArrow.setRotation(-90.0f);
                        rightArrow.setRotation(-90.0f);
                        checkPoisText.setText(R.string.ver_pois);
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        mapBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        checkPois.setOnClickListener(v -> {
            // A tap expands the sheet from any state other than expanded, including dragging or
            // settling.
            if (mapBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mapBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                mapBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    public void onPause() {
        super.onPause();
        // Updates are removed before the disconnect, and only while connected. onResume
        // reconnects, and onConnected starts the updates again.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);

            mGoogleApiClient.disconnect();
        }
    }

    public void onResume() {
        super.onResume();
        mGoogleApiClient.connect();
        mGoogleApiClient.isConnected();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);


        // With a single infoId, items stays empty here. The one item is added at the end of this
        // method instead.
        if (!(infoId != -1)) {
            getPointsOfInterest();
        }

        if (getView() != null) {
            View loadingMessage = getView().findViewById(R.id.loading_message);
            loadingMessage.setVisibility(View.GONE);

            ImageView filterBt = getView().findViewById(R.id.filter_bt);

            // The category filter button appears only on the all-points map, never on route or
            // single-item views.
            if (mapa) {
                filterBt.setVisibility(View.VISIBLE);
                filterBt.setOnClickListener(view -> categoryFilterAlert());
            } else {
                filterBt.setVisibility(View.GONE);
            }
        }

        // The my-location layer needs the fine-location permission. Without it, the layer and its
        // button stay off.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);

            // Clear the list selection and scroll back to the top when the location button is used
            mMap.setOnMyLocationButtonClickListener(() -> {
                if (listView != null && listView.getAdapter() != null) {
                    listView.setItemChecked(listView.getCheckedItemPosition(), false);
                    listView.setSelection(0);
                }
                return false;
            });
        }

        try {
            // Finds the view with id 2 in the map's parent and moves it to the bottom right, 10 dp
            // from the right and 60 dp from the bottom. If the view is missing or has other layout
            // params, the exception is swallowed and the default placement stays.
            ImageView locationButton = (ImageView) ((View) map.getParent()).findViewById(Integer.parseInt("2"));
            // and next place it, for example, on bottom right (as Google Maps app)
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            // position on right bottom
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, Utils.INSTANCE.dpToPx(10, getActivity()), Utils.INSTANCE.dpToPx(60, getActivity()));
        } catch (Exception ignored) {
        }

        // On the single-item path this first call runs with an empty list, so the camera goes to
        // the fixed fallback position at zoom 7. It is then called again once the item is loaded.
        setupPointsOfInterest(true);

        if (infoId != -1) {
            try {
                // Expects a row with that id; the camera then moves to the latitude and longitude
                // passed in the arguments rather than to the stored coordinates.
                this.items.add(App.Companion.getInstance().getDatabase().getInfoDao().queryForEq("id", infoId).get(0));
                setupPointsOfInterest(true);
                this.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), DEFAULT_ZOOM));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes repeated ids and keeps the first occurrence of each in order, for example [10, 12,
     * 10] becomes [10, 12].
     */
    private List<Integer> distinctIDs(List<Integer> idsTags){
        List<Integer> newList = new ArrayList<Integer>(idsTags.size());
        for (Integer idTag : idsTags) {
            if (!newList.contains(idTag)) {
                newList.add(idTag);
            }
        }
        return newList;
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        // The last known location is read only on the first connection of this fragment instance,
        // when the client can give it.
        if (FIRST_TIME) {
            // Location is read only if Utils.checkLocationPermissions passes; otherwise location
            // stays null. FIRST_TIME is still cleared, so there is no second attempt.
            if (Utils.INSTANCE.checkLocationPermissions(this)) {
                location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }
            FIRST_TIME = false;
        }
        try {
            // The permission is checked again here because a later connection may happen after it
            // was granted. startLocationUpdates repeats the check before it registers.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                 startLocationUpdates();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(final Location location) {
        Log.d("location", "changed");
        // The items of this update: a filter may change the list while the background thread reads it.
        final List<InfoItem> current = new ArrayList<>(items);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    for (InfoItem i : current) {
                        try {
                            // The item's title serves only as the provider label of a temporary
                            // Location. distanceTo gives metres; when the Measure preference is
                            // "m", that value is scaled by Utils.METRES_TO_MILES before being
                            // stored and saved.
                            Location destination = new Location(i.getTitle());
                            destination.setLatitude(Double.parseDouble(i.getLatitude()));
                            destination.setLongitude(Double.parseDouble(i.getLongitude()));
                            double distance = destination.distanceTo(location);
                            if (App.Companion.getInstance().preferences.getString("Measure", "").equals("m")) {
                                i.setDistance(distance * Utils.METRES_TO_MILES);
                            } else {
                                i.setDistance(distance);
                            }
                            App.Companion.getInstance().getDatabase().getInfoDao().update(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void avoid) {
                // The result may arrive after the fragment has been removed; touching the map or
                // list then would act on dead views.
                if (!isAdded()) return;

                // The checked row is remembered before the redraw so the same position can be
                // checked and scrolled into view again 500 ms later, after the adapter has
                // refreshed.
                int selectedPoi = -1;
                if (listView != null) {
                    selectedPoi = listView.getCheckedItemPosition();
                }

                // mMap is null until onMapReady runs. Updates that arrive earlier only store
                // distances and leave the map alone.
                if (mMap != null) {
                    // The markers are drawn again, so the earlier ones go first.
                    for (Marker marker : markerMap.keySet()) marker.remove();
                    markerMap.clear();
                    infosMap.clear();
                    // false keeps the camera where the user left it, since a location update
                    // should not move the map.
                    setupPointsOfInterest(false);
                    final int finalSelectedPoi = selectedPoi;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            listView.setItemChecked(finalSelectedPoi, true);
                            listView.setSelectionFromTop(finalSelectedPoi, OFFSET);
                        }
                    }, 500);
                }
            }
        }.execute();
    }

    /**
     * The first call creates the adapter, and its constructor checks and scrolls to the first row.
     * Later calls only notify it, since the adapter reads items directly.
     */
    private void updateListAdapter() {
        if (listView.getAdapter() == null) {
            listView.setAdapter(new OrderAdapter(activity));
        } else {
            ((OrderAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(REQUEST);
        mLocationSettingsRequest = builder.build();
    }

    private void checkLocationSettings() {
        // The check result goes to onResult, which takes no action.
        LocationServices.SettingsApi.checkLocationSettings(
                mGoogleApiClient,
                mLocationSettingsRequest
        ).setResultCallback(this);
    }

    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The same REQUEST is used, so updates arrive at the 90 s / 60 s rates; each one calls
            // onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    REQUEST,
                    this
            ).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Log.d("Maps", "Result");
                }
            });
        }
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
    }

    /**
     * Refreshes the list, then draws a marker for each current item on a background thread. If
     * moveCamera is true, it also centres the map on the first item, or on a fixed fallback
     * position when there are none. It also installs the info window handlers, which read
     * markerMap.
     */
    private void setupPointsOfInterest(final boolean moveCamera) {
        updateListAdapter();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startMapDetail(((OrderAdapter) listView.getAdapter()).getItem(position).getId());
            }
        });

        // The items of this call: the list may change before the background thread reads it.
        final List<InfoItem> shown = new ArrayList<>(items);
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < shown.size(); i++) {
                    final InfoItem item = shown.get(i);
                    // Each icon is scaled to a 20 dp square, for example 60 px on a screen with
                    // density 3.
                    int size = Utils.INSTANCE.dpToPx(20, activity);
                    try {
                        Bitmap image;
                        // An item with an icon URL gets its icon downloaded over the network,
                        // which is why this loop runs off the main thread. Items without one use
                        // the bundled point marker drawable.
                        if (item.getIconMap() != null && !item.getIconMap().isEmpty()) {
                            try (InputStream in = new URL(item.getIconMap()).openConnection().getInputStream()) {
                                image = BitmapFactory.decodeStream(in);
                            }
                            image = Bitmap.createScaledBitmap(image, size, size, false);
                        } else {
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_point_marker);
                            image = Bitmap.createScaledBitmap(image, size, size, false);
                        }
                        final Bitmap finalImage = image;
                        // Markers can only be added on the main thread, and both maps are updated
                        // there too, so the two maps always change together.
                        Needle.onMainThread().execute(new Runnable() {
                            public void run() {
                                Marker marker = mMap.addMarker(new MarkerOptions()
                                        .title(item.getTitle())
                                        .snippet(POINT)
                                        .position(new LatLng(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude())))
                                        .icon(BitmapDescriptorFactory.fromBitmap(finalImage))
                                );
                                markerMap.put(marker, item);
                                infosMap.put(item, marker);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if (moveCamera) {
            // items has been sorted by distance before this, so items.get(0) is the nearest point,
            // shown at zoom 15.
            if (!items.isEmpty()) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(Double.parseDouble(items.get(0).getLatitude()), Double.parseDouble(items.get(0).getLongitude())),
                        DEFAULT_ZOOM)
                );
            } else {
                // With nothing to show, the camera falls back to this fixed position at zoom 7 so
                // that the map still opens on a set area.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(Double.parseDouble("39.2204519"), Double.parseDouble("-8.1988817")), 7.0f)
                );
            }
        }

        mMap.setInfoWindowAdapter(new InfoWindowAdapter());
        // A tap on the info window starts an ACTION_VIEW intent with a maps directions URL to the
        // marker's position. If no app handles it, the exception is ignored.
        mMap.setOnInfoWindowClickListener(marker -> {
            try {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + marker.getPosition().latitude + "," + marker.getPosition().longitude)));
            } catch (Exception ignored) {
            }
        });
        // A long press opens the detail screen for the item behind the marker, looked up through
        // markerMap.
        mMap.setOnInfoWindowLongClickListener(marker -> startMapDetail(markerMap.get(marker).getId()));
    }

    /**
     * Opens InfoDetailFragment with the item's id and the map title as its theme, through
     * MainActivity's transaction helper, so the activity must be a MainActivity.
     */
    private void startMapDetail(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("theme", getString(R.string.map));
        Fragment mapDetail = new InfoDetailFragment();
        mapDetail.setArguments(args);

        ((MainActivity) activity).performTransaction(mapDetail);
    }

    @Override
    public void putGPXPointsinMap(List<LatLng> pointsInGPXAsync, LatLngBounds bound) {
        if (pointsInGPXAsync.size() > 0 && bound != null) {

            polygon2 = mMap.addPolyline(new PolylineOptions().addAll(pointsInGPXAsync).color(Color.BLACK).width(3));

            polygon = mMap.addPolyline(new PolylineOptions().addAll(pointsInGPXAsync).color(getResources().getColor(R.color.colorAccent)).width(5));
            polygonVisible = true;
            // The flag is saved with apply, which writes asynchronously.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("polygonVisible", polygonVisible);
            editor.apply();

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            // Fits the track's bounds into the full screen width and half its height with 15 px of
            // padding, for example a 1080×1920 screen gives a 1080×960 box.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bound, width, (height / 2), 15));
        }
    }

    @Override
    public void putGPXPointsinMap(Boolean moveCamera, LatLngBounds bound, List<LatLng> pointsInGPXAsync) {
        if (isAdded()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The padding keeps the track and map controls clear of the top bar and
                        // the bottom sheet: 20 px on the sides, 100 px top and 150 px bottom.
                        mMap.setPadding(20, 100, 20, 150);

                        // A wide primary-colour line is drawn first and a thin black line second,
                        // so the track appears as a coloured band with a dark centre.
                        mMap.addPolyline(new PolylineOptions().addAll(pointsInGPXAsync).color(getResources().getColor(R.color.colorPrimary)).width(8));
                        mMap.addPolyline(new PolylineOptions().addAll(pointsInGPXAsync).color(getResources().getColor(R.color.black)).width(3));

                        if (moveCamera)
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, 15));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Drops the marker from 100 screen pixels above its spot back down to it with a bouncing
     * motion over 1.6 s, starting after 100 ms and updating every 10 ms. The target view is
     * disabled meanwhile, so repeated taps cannot start overlapping animations.
     */
    private void animateMarker(final Marker marker, final View target) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        final LatLng markerLatLng = marker.getPosition();
        // The start point is found in screen pixels and converted back to LatLng, so the drop
        // height stays at 100 px at any zoom level.
        Point startPoint = proj.toScreenLocation(markerLatLng);
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1600;

        final Interpolator interpolator = new BounceInterpolator();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (target != null)
                    target.setEnabled(false);
                long elapsed = SystemClock.uptimeMillis() - start;
                // t comes from the bounce curve applied to elapsed / 1600. At elapsed 0, t is 0
                // and the marker sits at the raised start point; as t reaches 1, it lands on its
                // real position.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                // Linear blend between the two positions: t = 0.5 puts the marker halfway between
                // the start point and its real position.
                double lng = t * markerLatLng.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * markerLatLng.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Post again 10ms later.
                    handler.postDelayed(this, 10);
                } else {
                    // The target button is enabled again only once the animation has finished.
                    if (target != null)
                        target.setEnabled(true);
                }
            }
        }, 100);
    }

    private void categoryFilterAlert() {
        try {
            // Builds a dialog listing all tags. Tapping a row toggles its tick and its name in
            // filters, and the done button closes the dialog and applies the filter.
            View fields = getLayoutInflater().inflate(R.layout.layout_map_filter, null);
            final ListView listView = fields.findViewById(R.id.list);
            ImageView done = fields.findViewById(R.id.done);

            List<Tag> tags = App.Companion.getInstance().getDatabase().getTagDao().queryForAll();
            listView.setAdapter(new FilterAdapter(getContext(), tags));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ImageView checked = view.findViewById(R.id.map_filter_check);

                    // The local listView shadows the fragment's list, so this reads the dialog's
                    // tag adapter.
                    Tag tag = (Tag) listView.getAdapter().getItem(position);

                    // The tick's visibility decides whether the tap adds or removes the name.
                    // FilterAdapter sets that visibility from filters, so the two stay in step.
                    if (checked.getVisibility() == View.INVISIBLE) {
                        checked.setVisibility(View.VISIBLE);
                        filters.add(tag.getName());
                    } else {
                        checked.setVisibility(View.INVISIBLE);
                        filters.remove(tag.getName());
                    }
                }
            });

            // The dialog is built on the app's main activity instance rather than on this
            // fragment's context.
            AlertDialog.Builder dialog = new AlertDialog.Builder(App.Companion.getInstance().mainActivity);
            dialog.setView(fields);
            final AlertDialog filterAlert = dialog.create();
            done.setOnClickListener(v -> {
                filterAlert.dismiss();
                filterItems();
            });
            filterAlert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears items and fills it again. With mapaPontos set, it takes every stored item whose
     * category is not "Route_Point". Otherwise, if a route id is given, it takes the route's
     * points and starts loading its GPX track. The returned list is items itself, so sorting the
     * result sorts items.
     */
    private List<InfoItem> getAllPointsContext(Boolean mapaPontos, int idRoute) {
        items.clear();
        try {
            if (mapaPontos) {
                List<InfoItem> info = App.Companion.getInstance().getDatabase().getInfoDao().queryForAll();

                for (InfoItem aux : info) {
                    if (!aux.getCategoryName().equals("Route_Point"))
                        items.add(aux);
                }
            } else {
                List<Integer> idPoints = new ArrayList<Integer>();
                String fileNameRoute;

                if (idRoute != -1) {
                    List<Points> points = App.Companion.getInstance().getDatabase().getPointsDao().queryForAll();
                    for (Points point : points) {
                        // Collects the ids of the Points rows whose InfoItem is the route. Those
                        // ids are then matched against InfoItem ids, and items follow the order of
                        // idPoints.
                        if (point.getInfoItem().getId() == idRoute) {
                            idPoints.add(point.getId());
                        }
                    }

                    for (Integer id : idPoints) {
                        List<InfoItem> pointsContent = App.Companion.getInstance().getDatabase().getInfoDao().queryForAll();

                        for (InfoItem content : pointsContent) {
                            if (content.getId() == id) {
                                items.add(content);
                            }
                        }
                    }

                    // When online, the GPX file name comes from the back office for the route's
                    // item. Offline it is built from the id, for example route 7 gives
                    // "gpx_7.gpx".
                    if (Utils.INSTANCE.isOnline(getContext())) {
                        List<InfoItem> content = App.Companion.getInstance().getDatabase().getInfoDao().queryForEq("id", idRoute);
                        fileNameRoute = App.Companion.getInstance().getBackOffice().fetchGpx(content.get(0));
                    } else fileNameRoute = "gpx_" + idRoute + ".gpx";

                    // This fragment is handed to the task as its IMap, whose putGPXPointsinMap
                    // methods draw a track.
                    new GetGPXFileAsync(this, activity, fileNameRoute).execute();
                }
            }
        } catch (SQLException e) {
            // On a database error, items keeps whatever was added before the failure and is still
            // returned.
            Log.d("Erro", e + "");
        }
        return items;
    }


    private void filterItems() {
        try {
            // With no tags ticked, the map and both marker maps are cleared, all points are loaded
            // and re-sorted, and the markers are drawn again without moving the camera.
            if (filters.isEmpty()) {
                mMap.clear();
                markerMap.clear();
                infosMap.clear();
                Collections.sort(items, new SortByDistance());
                getPointsOfInterest();
                setupPointsOfInterest(false);
            } else {

                // Starts from the full set of points for the current mode so that earlier filters
                // do not narrow this one.
                items = getAllPointsContext(mapa, idRoute);

                mMap.clear();
                markerMap.clear();
                infosMap.clear();

                List<Tag> tags = App.Companion.getInstance().getDatabase().getTagDao().queryForAll();
                List<Integer> idsTags = new ArrayList<>();
                // Turns the ticked names into tag ids, then collects the item ids linked to those
                // tags. For example, tag "A" with id 3 and links (3, 10), (3, 12), (3, 10) give
                // [10, 12, 10], reduced below to [10, 12].
                for (Tag tag : tags) {
                    for (String name : filters) {
                        if (tag.getName().equals(name)) {
                            idsTags.add(tag.getId());
                        }
                    }
                }

                List<TagInfo> tagsInfo = App.Companion.getInstance().getDatabase().getTagInfoDao().queryForAll();
                List<Integer> idsInfoItems = new ArrayList<>();
                for (TagInfo tagInfo : tagsInfo) {
                    for (int i : idsTags) {
                        if (tagInfo.getTag().getId() == i) {
                            idsInfoItems.add(tagInfo.getInfoItem().getId());
                        }
                    }
                }

                idsInfoItems = distinctIDs(idsInfoItems);

                List<InfoItem> auxItems = new ArrayList<>();
                // Keeps only items whose id is in the tag-linked list; distinct ids mean each item
                // is added at most once.
                for (final InfoItem item : items) {
                    for (Integer id : idsInfoItems) {
                        if (id.intValue() == item.getId()) {
                            auxItems.add(item);
                        }
                    }
                }

                // A new list is assigned to items; OrderAdapter reads the field, so the refresh in
                // setupPointsOfInterest shows the filtered rows.
                items = new ArrayList<>();
                items.addAll(auxItems);
                Collections.sort(items, new SortByDistance());
                setupPointsOfInterest(false);

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    /**
     * List adapter over the fragment's items, read live on every call. It highlights the checked
     * row, and each row's target button zooms to the item and bounces its marker.
     */
    private class OrderAdapter extends BaseAdapter {
        private final Context context;

        OrderAdapter(Context context) {
            this.context = context;

            int selectedPos = -1;
            // When there are rows, the first item's position is 0. That row is checked and
            // scrolled 50 px from the top after 100 ms, once the list has laid out.
            if (!items.isEmpty()) {
                selectedPos = getPosition(items.get(0));
            }

            if (selectedPos != -1) {
                final int finalSelectedPos = selectedPos;
                listView.postDelayed(() -> {
                    listView.setItemChecked(finalSelectedPos, true);
                    listView.setSelectionFromTop(finalSelectedPos, OFFSET);
                }, 100);
            }
            Log.d("Maps", "Veio ao construtor");
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public InfoItem getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change when items is re-sorted or filtered.
            return position;
        }

        int getPosition(InfoItem item) {
            // Uses indexOf, so it finds the first equal item or -1 when the item is not in the
            // list.
            return items.indexOf(item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.maps_list_item, parent, false);
            }

            final InfoItem item = getItem(position);

            TextView title = convertView.findViewById(R.id.title);
            title.setText(item.getTitle());

            TextView subtitle = convertView.findViewById(R.id.infoSubtitleMaps);
            if (item.getSubtitle() != null) {
                subtitle.setText(item.getSubtitle());
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            TextView distance = convertView.findViewById(R.id.distance);
            // The distance string is formatted by the item using the Measure preference.
            distance.setText(item.getDistance(App.Companion.getInstance().preferences.getString("Measure", "")));

            final View target = convertView.findViewById(R.id.target);
            target.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the row's position when the view was bound; the listener is
                    // replaced each time the view is reused.
                    listView.setItemChecked(position, true);

                    mapBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                    // The camera moves only for items with valid coordinates. The marker bounces
                    // only if its marker has already been added, since icons load in the
                    // background.
                    if (Utils.INSTANCE.itemHasValidCoordinates(item)) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude())),
                                DEFAULT_ZOOM)
                        );

                        if (infosMap.containsKey(item)) {
                            Marker marker = infosMap.get(item);
                            animateMarker(marker, target);
                        }
                    }
                }
            });

            // The checked row gets the faded background and every other row a white one, so reused
            // views do not keep an old highlight.
            if (listView.getCheckedItemPosition() == position) {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.faded));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
            }

            return convertView;
        }
    }

    /**
     * Orders items by the number in their formatted distance. The last two characters are cut off
     * and a decimal comma becomes a point, for example "1,25km" becomes 1.25. If either distance
     * string is empty, the two items count as equal.
     */
    class SortByDistance implements Comparator<InfoItem> {
        @Override
        public int compare(InfoItem a, InfoItem b) {
            float aDistance;
            float bDistance;
            if (!a.getDistance(App.Companion.getInstance().preferences.getString("Measure", "")).isEmpty() && !b.getDistance(App.Companion.getInstance().preferences.getString("Measure", "")).isEmpty()) {
                aDistance = Float.parseFloat(a.getDistance(App.Companion.getInstance().preferences.getString("Measure", "")).substring(0, a.getDistance(App.Companion.getInstance().preferences.getString("Measure", "")).length() - 2).replace(",", "."));
                bDistance = Float.parseFloat(b.getDistance(App.Companion.getInstance().preferences.getString("Measure", "")).substring(0, b.getDistance(App.Companion.getInstance().preferences.getString("Measure", "")).length() - 2).replace(",", "."));
                return Float.compare(aDistance, bDistance);
            } else {
                return 0;
            }
        }
    }

    /**
     * Tag list for the filter dialog; a row's tick shows when its name is in filters.
     */
    private class FilterAdapter extends ArrayAdapter<Tag> {

        private Context context;
        private List<Tag> tags;

        public FilterAdapter(Context context, List<Tag> tags) {
            super(context, R.layout.layout_map_filter_list_item, tags);
            this.context = context;
            this.tags = tags;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Tag tag = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_map_filter_list_item, parent, false);
            }

            TextView name = convertView.findViewById(R.id.map_filter_name);

            // The tick is set from filters every time, so reopening the dialog shows the earlier
            // choices and reused rows never carry a stale tick.
            if (tag != null && filters.contains(tag.getName())) {
                convertView.findViewById(R.id.map_filter_check).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.map_filter_check).setVisibility(View.INVISIBLE);
            }

            name.setText(tag.getName());

            return convertView;
        }
    }

    /**
     * Builds the whole info window for the fragment's own markers; returning null elsewhere leaves
     * the default window.
     */
    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(final Marker marker) {
            // Only markers carrying the POINT snippet get this layout, which shows the title, the
            // item's distance and the item's first image.
            if (marker.getSnippet().equals(POINT)) {
                final View view = LayoutInflater.from(activity).inflate(R.layout.maps_point_window, new LinearLayout(activity), false);

                TextView title = view.findViewById(R.id.title);
                title.setText(marker.getTitle());

                final InfoItem item = markerMap.get(marker);

                TextView distance = view.findViewById(R.id.distance);
                distance.setText(item.getDistance(App.Companion.getInstance().preferences.getString("Measure", "")));

                // Opening a marker's window also checks the matching list row and scrolls it 50 px
                // from the top.
                OrderAdapter orderAdapter = (OrderAdapter) listView.getAdapter();
                int position = orderAdapter.getPosition(item);
                listView.setItemChecked(position, true);
                listView.setSelectionFromTop(position, OFFSET);

                try {
                    // Images stored as a local file load from that file, and the rest load from
                    // their URL. Both are cropped to 190×100 dp with a placeholder shown until
                    // they arrive.
                    Image image = App.Companion.getInstance().getDatabase().lookupFirstImageFor(markerMap.get(marker));
                    if (image != null) {
                        File imageFile = image.getImageFile();

                        int width = Utils.INSTANCE.dpToPx(190, activity);
                        int height = Utils.INSTANCE.dpToPx(100, activity);

                        if (imageFile != null) {
                            Glide.with(Maps.this
                            ).load("file://" + imageFile.getPath()
                            ).apply(new RequestOptions()
                                    .override(width, height)
                                    .centerCrop()
                                    .placeholder(R.drawable.image_not_found)
                            ).into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(final Drawable resource, Transition<? super Drawable> transition) {
                                    ImageView imageView = view.findViewById(R.id.image);
                                    imageView.setImageDrawable(resource);

                                    // The map draws info windows as a snapshot, so setting the
                                    // image later does not show until the window is hidden and
                                    // shown again, which runs this method once more.
                                    if (marker.isInfoWindowShown()) {
                                        marker.hideInfoWindow();
                                        marker.showInfoWindow();
                                    }
                                }
                            });
                        } else {
                            Glide.with(Maps.this
                            ).load(image.getImageUrl()
                            ).apply(new RequestOptions()
                                    .override(width, height)
                                    .centerCrop()
                                    .placeholder(R.drawable.image_not_found)
                            ).into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(final Drawable resource, Transition<? super Drawable> transition) {
                                    ImageView imageView = view.findViewById(R.id.image);
                                    imageView.setImageDrawable(resource);

                                    if (marker.isInfoWindowShown()) {
                                        marker.hideInfoWindow();
                                        marker.showInfoWindow();
                                    }
                                }
                            });
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return view;
            }
            return null;
        }


        @Override
        public View getInfoContents(final Marker marker) {
            return null;
        }
    }
}
