/*
 * Records a workout from GPS fixes and shows it on four swipeable pages: statistics, map, chart
 * and laps. Most workout state sits in static fields of WorkoutDetails, and its dbHandler stores
 * points, lap rows and finished workouts. Each fix reaches onLocationChanged, which hands it to
 * WorkoutDetails, draws route segments, refreshes the text views, feeds the chart and stores the
 * point. AddLapInformation writes a lap row, adds a table row, sends a notification and may post
 * to Facebook. It runs on a tap, on an auto-lap crossing, on Stop, and when the user confirms exit
 * during a recording. The Start/Stop menu item resets state and starts location updates, then on
 * Stop saves the workout and offers an upload or a Facebook post.
 */
package com.selvador.android.routetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.Facebook;
import com.facebook.android.Utility;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.selvador.android.custom.ActivityTypeAdapter;
import com.selvador.android.facebook.FacebookWorkoutHandler;
import com.selvador.android.googleweather.WorkoutWeatherAsyncTask;
import com.selvador.android.heartratedetection.HeartRateHandler;
import com.selvador.android.runkeeper.RunKeeperWorkout;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the LocationListener given to requestLocationUpdates in onResume and on
 * Start. Fixes therefore arrive only between those calls and removeUpdates in onPause (when not
 * recording) or onDestroy.
 */
public class RouteTracker extends SherlockMapActivity implements LocationListener {

	/**
	 * Both flags are reloaded from preferences in every onResume and only gate the feedback given
	 * on an auto-lap crossing in onLocationChanged.
	 */
	private boolean vibrationEnabled = false;
	private boolean audioEnabled  = false;
	private Vibrator vibrator;
	private LocationManager locationManager;
	private LinearLayout mapStatisticsLayout;
	private LinearLayout mapButtonsLayout;
	/**
	 * onCreate briefly holds the best enabled fine-accuracy provider here just to center the map,
	 * then sets it to GPS; Start and onResume request updates from it.
	 */
	private String locationProvider;
	private Geocoder geocoder;
	/**
	 * Statistics-page views plus a second, smaller set on the map page; onLocationChanged writes
	 * the same distance and average pace to both sets.
	 */
	private TextView  distanceText,distanceTitle,caloriesText,instPaceText,instPaceTitle,avgPaceText,avgPaceTitle,durationText,elevationGainText,elevationLossText
	                 ,mapDistanceText,mapDistanceTitle,mapSpeedText,mapSpeedTitle,mapDurationText;
	/**
	 * Shared formatter for displayed distances and calories, limited to three fraction digits in
	 * onCreate.
	 */
	NumberFormat numberFormat;
	private MapView mapView;
	private List<Overlay> mapOverlays;
	private ImageButton mapStatisticsButton,mapCompassButton,mapTargetButton,mapLockButton,mapSatelliteButton;
	private RelativeLayout heartRateSettings;
	private ImageView statusIcon,heartRateStatus;
	/**
	 * pushPinOverlay collects one marker per lap and is rebuilt on every Start; startOverlay and
	 * stopOverlay each get a single marker per workout.
	 */
	private LocationOverlay pushPinOverlay,startOverlay,stopOverlay;
	private RouteTrackerChart routeTrackerChart;
	private static final int GET_CODE = 0;
	/**
	 * The Start branch tests these for null before disabling them.
	 */
	MenuItem menuSaveAs,menuShare,menuRetrieveRoute,menuUploadRecord;
	private RelativeLayout layout;
	private MapController mapController;
	private GpsStatusListener gpsStatusListener;
	private SharedPreferences prefs;
	private AdView adView;
	private TextToSpeechReminder audioReminder;
	private TableLayout lapTable;
	private TextView weatherTemperature,weatherHumidity;
	private ImageView weatherIcon,activityIcon;
	private MyLocationOverlay myLocationOverlay;
	private FacebookWorkoutHandler fbWorkoutHandler;
	/**
	 * Request code matched in onActivityResult so the Facebook login result goes to the session's
	 * authorizeCallback.
	 */
	private static final int FACEBOOK_CODE=32665;
	/**
	 * Created on the main thread during construction, so the elapsed-time loop it runs updates
	 * views on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private CustomViewPager workoutPage;
	private HeartRateHandler mHRHandler;
	
	
	/**
	 * Each run() posts itself again after 500 ms, so one call starts a loop that lasts until
	 * removeCallbacks. Every direct call to run() starts its own chain, and removeCallbacks clears
	 * all pending posts of this Runnable at once.
	 */
	private Runnable updateElapsedTime = new Runnable() {
		public void run() {
			durationText.setText(WorkoutDetails.getDurationString());
			mapDurationText.setText(WorkoutDetails.getDurationString());
			mHandler.postDelayed(this, 500);
		}
	};
	
	
	/**
	 * A tap on the statistics page either resumes a paused workout and restarts the clock loop,
	 * or, while recording, records a manual lap.
	 */
	private OnClickListener lapAction = new OnClickListener() {
		
		public void onClick(View v) {
			if(WorkoutDetails.isPaused){
        		WorkoutDetails.resumeActivity();
        		updateElapsedTime.run();
        	}
			else if(WorkoutDetails.isRecording){
				if(WorkoutDetails.autoLapEnabled){
					// Moves the auto-lap target one auto-lap distance past this manual lap. With
					// 2300 m done and a distance of 1000, the next auto lap falls at 3300 m.
					WorkoutDetails.nextPointToAutoLap = WorkoutDetails.totalDistance+WorkoutDetails.autoLapDistance;
				}
				AddLapInformation();
			}
		}
	};
	
	/**
	 * A long press on the GPS icon opens the location source settings, but only when GPS is off. It
	 * returns true to consume the long press.
	 */
	private OnLongClickListener openGpsSetting = new OnLongClickListener(){

		public boolean onLongClick(View v) {
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
				startActivity(myIntent);
			}
			return true;
		}};
	
	
	/**
	 * Returning true consumes the long press, so the tap handler above does not also fire and
	 * resume the workout just paused.
	 */
	private OnLongClickListener pauseAction = new OnLongClickListener() {
		
		public boolean onLongClick(View v) {
        	if(!WorkoutDetails.isPaused){
        		WorkoutDetails.pauseActivity();
        		mHandler.removeCallbacks(updateElapsedTime);
        	}
			return true;
		}
	};
	
    /**
     * Runs on the main thread after a RunKeeper upload, with msg.obj read as a String path. The
     * path is appended to the saved user URI, and every "fitnessActivities" in it becomes
     * "activity" before the link is posted to Facebook. Without a saved URI a generic finish
     * message is posted instead.
     */
    private Handler uploadRunKeeperCompleted = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		String activityLocation = (String)msg.obj;
    		String activityUrl = prefs.getString("RUNKEEPER_USER_URI", null); 
    		if(activityUrl!= null){
    			activityUrl+= activityLocation;
    			activityUrl = activityUrl.replace("fitnessActivities", "activity");
    			fbWorkoutHandler.updateWorkoutToFacebook(getString(R.string.facebook_upload_activity),activityUrl);
    		}
    		else{
    			fbWorkoutHandler.updateWorkoutToFacebook(getString(R.string.facebook_finish_activity),"http://www.runkeeper.com");
    		}
        	
    	}
    };
    /**
     * End point and fix time of the last drawn route segment; they measure instantaneous pace and
     * the 20 m threshold for drawing the next segment.
     */
    private GeoPoint lastDrawnPoint = null;
    private long lastDrawnTime = 0;
    /**
     * A single drawable instance becomes the background of every lap row; it fades from
     * transparent to a semi-transparent grey.
     */
    GradientDrawable lapBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {Color.TRANSPARENT,0x55555555});
    ArrayList<Integer>lapInfos = new ArrayList<Integer>(); 
    /**
     * Default only; onResume replaces it with the colour preference, and new route segments use
     * the value current when they are drawn.
     */
    private int routeColor = Color.BLUE;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
        // Set after super.onCreate but before setContentView, so the inflated layout uses this
        // theme.
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar_ForceOverflow);
        setContentView(R.layout.activity_main);
        // Holds the Facebook session in a static field of Utility; onResume, onActivityResult and
        // the Facebook handler reach it from there.
        Utility.mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        fbWorkoutHandler = new FacebookWorkoutHandler(this);
        
        
        adView = (AdView)findViewById(R.id.adView);

        // Page views are inflated without a parent, so their children are looked up through each
        // page view rather than the activity. The list order fixes the page order: statistics 0,
        // map 1, chart 2, laps 3.
        List<View> workoutViews = new ArrayList<View>();
        View workoutStatisticView = View.inflate(this, R.layout.workout_statistics, null);
        View workoutGraphView = View.inflate(this, R.layout.workout_graph, null);
        View workoutMapView = View.inflate(this, R.layout.workout_map, null);
        View workoutLapView = View.inflate(this, R.layout.workout_lap, null);
        workoutViews.add(workoutStatisticView);
        workoutViews.add(workoutMapView);
        workoutViews.add(workoutGraphView);
        workoutViews.add(workoutLapView);
        WorkoutPageAdapter adapter = new  WorkoutPageAdapter (workoutViews,this);
        workoutPage = (CustomViewPager)findViewById(R.id.workoutViewPager);
        workoutPage.setAdapter(adapter);
        workoutPage.setCurrentItem(0);
        
        lapTable = (TableLayout)workoutLapView.findViewById(R.id.lapDetailsTable);
        mapStatisticsLayout = (LinearLayout)workoutMapView.findViewById(R.id.mapStatisticsLayout);
        mapButtonsLayout = (LinearLayout)workoutMapView.findViewById(R.id.mapButtonLayout);
        mapStatisticsButton = (ImageButton)workoutMapView.findViewById(R.id.map_statistics_button);
        mapCompassButton = (ImageButton) workoutMapView.findViewById(R.id.map_compass_button);
        mapSatelliteButton = (ImageButton) workoutMapView.findViewById(R.id.map_satellite_button);
        mapTargetButton = (ImageButton) workoutMapView.findViewById(R.id.map_target_button);
        mapLockButton = (ImageButton) workoutMapView.findViewById(R.id.map_lock_button);
        weatherIcon = (ImageView)workoutStatisticView.findViewById(R.id.weatherIcon);
        weatherTemperature = (TextView)workoutStatisticView.findViewById(R.id.temperatureText);
		weatherHumidity = (TextView)workoutStatisticView.findViewById(R.id.humidityText);
		activityIcon = (ImageView)workoutStatisticView.findViewById(R.id.activityIcon);
		workoutStatisticView.setOnClickListener(lapAction);
		workoutStatisticView.setOnLongClickListener(pauseAction);
        
		// Opens a list of activity types. The tapped index selects the icon and the adapter's
		// string at that index becomes the workout type. onResume resets the icon from the saved
		// preference.
		activityIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final ActivityTypeAdapter adapter = new ActivityTypeAdapter(RouteTracker.this);
            	
                AlertDialog.Builder builder = new AlertDialog.Builder(RouteTracker.this);
                builder.setTitle(R.string.runkeeper_activity);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    	activityIcon.setImageResource(new WorkoutActivityType(RouteTracker.this).getWorkoutDrawableResources(item));
                    	WorkoutDetails.setActivityType((String)adapter.getItem(item));
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        
        mapStatisticsButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Toggles only between GONE and VISIBLE; a layout left INVISIBLE stays as it is.
				if(mapStatisticsLayout.getVisibility() == View.GONE)
					mapStatisticsLayout.setVisibility(View.VISIBLE);
				else if(mapStatisticsLayout.getVisibility() == View.VISIBLE)
					mapStatisticsLayout.setVisibility(View.GONE);
			}
		});
        
        mapCompassButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(myLocationOverlay.isCompassEnabled()){
					myLocationOverlay.disableCompass();
				}
				else
					myLocationOverlay.enableCompass();
			}
        });
        
        mapSatelliteButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				mapView.setSatellite(!mapView.isSatellite());
			}
		});
        
        mapTargetButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// onLocationChanged reads this static flag on every fix, whether or not a workout
				// is recording.
				WorkoutDetails.followMyPosition = !WorkoutDetails.followMyPosition;
				if(WorkoutDetails.followMyPosition)
					Toast.makeText(RouteTracker.this, R.string.follow_my_position_on, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(RouteTracker.this, R.string.follow_my_position_off, Toast.LENGTH_LONG).show();
			}
		});
        
        mapLockButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The map is clickable exactly when paging is off, so a drag either turns the page
				// or pans the map, never both. The icon shows a lock while paging is on.
				workoutPage.setPagingEnabled(!workoutPage.isPagingEnabled());
				mapView.setClickable(!workoutPage.isPagingEnabled());
				if(workoutPage.isPagingEnabled())
					mapLockButton.setImageResource(R.drawable.ic_menu_lock);
				else
					mapLockButton.setImageResource(R.drawable.ic_menu_unlock);
			}
		});
        
        layout = (RelativeLayout) findViewById(R.id.mainlayout);
        //check if drawable path exist, if is not, create one
        File filepath = new File(Environment.getExternalStorageDirectory()+File.separator+
        		                   getString(R.string.app_path_import));
        // Creates the import folder on external storage if absent; the result of mkdirs is not
        // checked.
        if(!filepath.exists())
        	filepath.mkdirs();
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Created before GpsStatusListener, which receives the same reminder instance.
        audioReminder = new TextToSpeechReminder (this);
        
        distanceTitle = (TextView)workoutStatisticView.findViewById(R.id.distanceTitle);
        instPaceTitle = (TextView)workoutStatisticView.findViewById(R.id.instantPaceTitle);
        avgPaceTitle = (TextView)workoutStatisticView.findViewById(R.id.averagePaceTitle);
        
        
        distanceText = (TextView)workoutStatisticView.findViewById(R.id.distanceValue);
        durationText = (TextView)workoutStatisticView.findViewById(R.id.elapsedTimeValue);
        avgPaceText = (TextView)workoutStatisticView.findViewById(R.id.averagePaceValue);
        instPaceText = (TextView)workoutStatisticView.findViewById(R.id.instantPaceValue);
        caloriesText = (TextView)workoutStatisticView.findViewById(R.id.caloriesValue);
        elevationGainText = (TextView)workoutStatisticView.findViewById(R.id.elevationGainValue);
        elevationLossText = (TextView)workoutStatisticView.findViewById(R.id.elevationLossValue);
        
        mapDurationText = (TextView)workoutMapView.findViewById(R.id.mapDurationValue);
        mapDistanceText = (TextView)workoutMapView.findViewById(R.id.mapDistanceValue);
        mapSpeedText = (TextView)workoutMapView.findViewById(R.id.mapSpeedValue);
        //titles in the map
        mapDistanceTitle = (TextView)workoutMapView.findViewById(R.id.mapDistanceTitle);
        mapSpeedTitle = (TextView)workoutMapView.findViewById(R.id.mapSpeedPaceTitle);
        //Font Setting
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/WCManoNegraBoldBta.otf");
        distanceText.setTypeface(font);
    	durationText.setTypeface(font);
    	avgPaceText.setTypeface(font);
    	instPaceText.setTypeface(font);
    	caloriesText.setTypeface(font);
    	elevationGainText.setTypeface(font);
    	elevationLossText.setTypeface(font);    	
		weatherTemperature.setTypeface(font);
		weatherHumidity.setTypeface(font);
		
		// The chart draws into the container on the chart page; Start resets it and onResume
		// refreshes it.
		routeTrackerChart = new RouteTrackerChart(this,(LinearLayout)workoutGraphView.findViewById(R.id.dynamicChart));
        
        mapView = (MapView)workoutMapView.findViewById(R.id.mapview);
        // The map starts non-clickable so drags turn pages until the lock button switches to map
        // panning.
        mapView.setClickable(false);
        mapButtonsLayout.setVisibility(View.GONE);
        // The first touch slides the buttons in and hides them 5000 ms later. Touches while they
        // are visible do not restart that delay, and returning false lets the map still handle the
        // touch.
        mapView.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(mapButtonsLayout.getVisibility() != View.VISIBLE){
					Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
					mapButtonsLayout.startAnimation(slide);
					mapButtonsLayout.setVisibility(View.VISIBLE);
					Handler handler = new Handler(); 
				    handler.postDelayed(new Runnable() { 
				         public void run() { 
				             //hide the map buttons again
				        	Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down );
							mapButtonsLayout.startAnimation(slide);
							mapButtonsLayout.setVisibility(View.GONE);
						 } 
				    }, 5000);
				}
				return false;
			}
		});
		
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        // Puts the map's built-in zoom controls centered just above the button bar in the map page
        // layout.
        RelativeLayout.LayoutParams zoomControlsLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
        zoomControlsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        zoomControlsLayoutParams.addRule(RelativeLayout.ABOVE, R.id.mapButtonLayout);
        RelativeLayout mapLayout = (RelativeLayout)workoutMapView.findViewById(R.id.mapLayout);
        mapLayout.addView(mapView.getZoomControls(),zoomControlsLayoutParams);
		mapController = mapView.getController();
	    mapController.setZoom(16);
		mapOverlays = mapView.getOverlays();
		pushPinOverlay = new LocationOverlay(getResources().getDrawable(R.drawable.blue_pushpin), this, mapView);
		startOverlay = new LocationOverlay(getResources().getDrawable(R.drawable.go), this, mapView);
		stopOverlay = new LocationOverlay(getResources().getDrawable(R.drawable.stop), this, mapView);
		//Enable worker service
		Intent i = new Intent(this, NotificationService.class);
		i.putExtra(NotificationService.EXTRA_TITLE, getString(R.string.app_name));
		i.putExtra(NotificationService.EXTRA_DESCRIPTION, getString(R.string.rt_launched));
		startService(i);
		
		//add a blue dot for current location indication
		mapOverlays.clear();
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapOverlays.add(myLocationOverlay);
		
		//find local places
		geocoder = new Geocoder(this, Locale.getDefault());
    	locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    	//Signal Image
    	ImageView gpsStatusImage = (ImageView)workoutStatisticView.findViewById(R.id.gpsSignal);
    	// The listener drives the signal icon and receives the speech reminder; it is registered
    	// in onResume and removed in onPause.
    	gpsStatusListener = new GpsStatusListener(locationManager,audioReminder,gpsStatusImage);
    	//init center of map
    	Location l =null;
    	Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // With true only enabled providers are considered, so the result is null when none
        // qualifies and the map keeps its default center.
        locationProvider = locationManager.getBestProvider(criteria, true);
    	if(locationProvider != null)
    		l =  locationManager.getLastKnownLocation(locationProvider);
		if(l!=null){
			// GeoPoint takes microdegrees, so a latitude of 48.5 becomes 48500000; the cast drops
			// anything beyond six decimals.
			GeoPoint currentGeoPoint =  new GeoPoint ((int)(l.getLatitude()*1e6), (int)(l.getLongitude()*1e6));
			mapController.setCenter(currentGeoPoint);
		}
		// Whatever provider centered the map, recording always uses GPS.
		locationProvider = LocationManager.GPS_PROVIDER; //reset location provider
		gpsStatusImage.setOnLongClickListener(openGpsSetting);
		
		 numberFormat = DecimalFormat.getInstance();
		 numberFormat.setMaximumFractionDigits(3);
         // Start calls init again, so this call only prepares state for the first session.
         WorkoutDetails.init(this);
    }

   
    
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; false reports that no driving route is shown.
		return false;
	}
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays true when the dialog handles Back or a repeated Menu press is ignored, so the
		// system takes no default action then.
		boolean bDone = true;
    
		 if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() > 0) {
		
    } 
    else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    	// Back during a recording asks before leaving. On Yes it records a final lap, stops the
    	// activity and finishes. Unlike the Stop menu item, this path does not draw the stop
    	// marker or call createWorkout.
    	if(WorkoutDetails.isRecording){
    		new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.activity_in_recording)
            .setMessage(R.string.confirm_to_exit)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		AddLapInformation();
            		WorkoutDetails.stopActivity();
            		RouteTracker.this.finish();
            	}
            	})
         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
        	 dialog.cancel();
         	}
         	})
         .create().show();
			}
    		else
    			bDone = super.onKeyDown(keyCode, event);//not a recording, exit as usual
	
    	}else
    		bDone = super.onKeyDown(keyCode, event);
    	
    	return bDone;
		}
		
    	
    
    @Override    
	public void onStart(){
        super.onStart();
       
    }
	
	@Override    
	public void onResume(){
		super.onResume();
		adView.loadAd(new AdRequest());
		//make the unit to be up to date
		WorkoutDetails.updateWorkoutPreference();//update preference details automatically		
		
		
		locationManager.addGpsStatusListener(gpsStatusListener);
		
		routeTrackerChart.refreshGraph();
		
		// The saved activity type picks the icon, with "Running" as the default.
		activityIcon.setImageResource(new WorkoutActivityType(this).getWorkoutDrawableResources(
				prefs.getString("key_runkeeper_activity_type", "Running")));
		
		if(WorkoutDetails.unitInKm){
			distanceTitle.setText(getString(R.string.title_distance_km));
			instPaceTitle.setText(getString(R.string.title_pace_inst_min_per_km));
			avgPaceTitle.setText(getString(R.string.title_pace_avg_min_per_km));
			mapDistanceTitle.setText(getString(R.string.title_distance_km));
			mapSpeedTitle.setText(getString(R.string.title_pace_avg_min_per_km));
		}else{	
			distanceTitle.setText(getString(R.string.title_distance_mile));
			instPaceTitle.setText(getString(R.string.title_pace_inst_min_per_mile));
			avgPaceTitle.setText(getString(R.string.title_pace_avg_min_per_mile));
			mapDistanceTitle.setText(getString(R.string.title_distance_mile));
			mapSpeedTitle.setText(getString(R.string.title_pace_avg_min_per_mile));
		}
		
		vibrationEnabled  =prefs.getBoolean("auto_lap_vibration", false);
		audioEnabled = prefs.getBoolean("auto_lap_audio_reminder", false);
		
		// Asks for every GPS fix with no time limit and a 1 m minimum movement. Any exception,
		// such as a missing provider, becomes a toast rather than a crash.
		try{
			locationManager.requestLocationUpdates(locationProvider, 0, 1, this);
		}catch(Exception e){
			Toast.makeText(this, R.string.gps_out_of_service, Toast.LENGTH_LONG).show();
		}
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
		
		mapView.setSatellite(prefs.getBoolean("mapview_satellite", false));
		routeColor = prefs.getInt("key_workout_color_preference",Color.BLUE);
		
		 // Renews the Facebook token only when a valid session already exists.
		 if (Utility.mFacebook != null && Utility.mFacebook.isSessionValid()) {
	    		Utility.mFacebook.extendAccessTokenIfNeeded(RouteTracker.this, null);
	        }
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		locationManager.removeGpsStatusListener(gpsStatusListener);
		myLocationOverlay.disableMyLocation();
		myLocationOverlay.disableCompass();
		// During a recording location updates stay registered so fixes keep arriving in the
		// background; the status listener and my-location overlay are still stopped.
		if(!WorkoutDetails.isRecording)
			locationManager.removeUpdates(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
				
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//close this notification
		stopService(new Intent(RouteTracker.this, NotificationService.class));
		locationManager.removeGpsStatusListener(gpsStatusListener);		
		locationManager.removeUpdates(this);
		vibrator.cancel();
		audioReminder.turnTTSReminderOff();
		myLocationOverlay.disableMyLocation();
		myLocationOverlay.disableCompass();
		mHandler.removeCallbacks(updateElapsedTime);
		// Drops the point and lap tables before closing; only the workout row saved on Stop
		// survives.
		WorkoutDetails.dbHandler.deleteTables();
		WorkoutDetails.dbHandler.close();
		
	}


	public void onLocationChanged(Location location) {
		// Fixes are recorded only while recording and not paused. The follow-position block at the
		// end runs for every fix.
		if(WorkoutDetails.isRecording && !WorkoutDetails.isPaused){
			// A true result is handled as an auto-lap crossing: optional vibration, an optional
			// spoken summary, then a new lap row.
			if(WorkoutDetails.updateLocation(location)){
				if(vibrationEnabled)
					vibrator.vibrate(300);
			
				if(audioEnabled){
					// With no lap row yet, the spoken figures are the workout totals. Otherwise
					// they are totals minus those stored in the last lap row: 25 min and 5000 m
					// against a row at 20 min and 4000 m gives 5 min and 1000 m.
					if(WorkoutDetails.dbHandler.getInfoCount()<=0)
						audioReminder.announceLapDetails
						( WorkoutDetails.getDuration(), WorkoutDetails.totalDistance, WorkoutDetails.autoLapDistance, WorkoutDetails.distanceUnit);
					else
						audioReminder.announceLapDetails
						( WorkoutDetails.getDuration()-WorkoutDetails.dbHandler.getOneInfo
						  (WorkoutDetails.dbHandler.getLastInfoRow()).getTotalTime(),
						  WorkoutDetails.totalDistance-WorkoutDetails.dbHandler.getOneInfo
						  (WorkoutDetails.dbHandler.getLastInfoRow()).getTotalDistance(), 
						  WorkoutDetails.autoLapDistance,
						  WorkoutDetails.distanceUnit);	
				}
				AddLapInformation();
			}
				// lastDrawnPoint is null only until the first fix of a workout that the accuracy
				// filter accepts, because Start resets it. So the weather lookup, start marker, first
				// stored point and zero-length route segment happen once per workout.
				if(WorkoutDetails.currentPoint == null){
					// No fix has passed the accuracy filter yet: nothing to draw or store.
				}else if(lastDrawnPoint == null){
					OverlayItem overlayitem = new OverlayItem(WorkoutDetails.currentPoint,null, null);
					// The weather lookup runs once per workout from the first point. A "1"
					// temperature preference passes true, the same value the calendar text treats
					// as Celsius.
					new WorkoutWeatherAsyncTask(weatherIcon,weatherTemperature,weatherHumidity,prefs.getString("temperature_preference", "1").equals("1"))
					.execute(WorkoutDetails.currentPoint);
					startOverlay.addOverlay(overlayitem);
					mapOverlays.add(startOverlay);
					//record the first position
					WorkoutDetails.dbHandler.createPoint(location.getLatitude(), location.getLongitude(), 
							location.getAltitude(), location.getTime(), WorkoutDetails.totalDistance,WorkoutDetails.heartRate, 
							WorkoutDetails.getDuration(), location.getSpeed(), 0,location.getBearing());
					// A zero-length segment at the start point begins the drawn route before any
					// movement.
					mapView.getOverlays().add(new ShowRoute (WorkoutDetails.currentPoint,
							    WorkoutDetails.currentPoint,
							    routeColor));
					lastDrawnPoint = WorkoutDetails.currentPoint;					
					lastDrawnTime = location.getTime();
				}else{
					
					// Only element 0, the distance in metres, is used; distanceBetween also fills
					// the two bearings.
					float distanceBetweenTwoPoints[] = new float[3];
						Location.distanceBetween(lastDrawnPoint.getLatitudeE6()
								/1E6, lastDrawnPoint.getLongitudeE6()/1E6, 
								location.getLatitude(), 
								location.getLongitude(), distanceBetweenTwoPoints);
		             // Instantaneous pace covers everything since the last drawn segment end, not
		             // just since the previous fix, because that point advances only after more
		             // than 20 m.
		             instPaceText.setText
		             (WorkoutDetails.getPaceString(location.getTime()-lastDrawnTime, distanceBetweenTwoPoints[0], false));
					// Moves of 20 m or less build up until the gap exceeds 20 m. Only then does a
					// segment get drawn and the chart gain a point, so the chart has one point per
					// drawn segment.
					if(distanceBetweenTwoPoints[0] > 20){
					  mapView.getOverlays().add(new ShowRoute (lastDrawnPoint,
							   WorkoutDetails.currentPoint,routeColor));
					  lastDrawnPoint = WorkoutDetails.currentPoint;
					  lastDrawnTime = location.getTime();
					  routeTrackerChart.addPointToChart(WorkoutDetails.elevation, 
							  WorkoutDetails.getPace(location.getSpeed())*WorkoutDetails.autoLapDistance/1000);
					}
				
		
					// The total is divided by the auto-lap distance and shown with at most three
					// decimals: 2500 m with a distance of 1000 shows 2.5.
					distanceText.setText(numberFormat.
									format(WorkoutDetails.totalDistance/WorkoutDetails.autoLapDistance));
				
					avgPaceText.setText(getPace(SystemClock.elapsedRealtime() - WorkoutDetails.startTime, WorkoutDetails.totalDistance));
				
					// Calories are truncated to a whole number before formatting.
					caloriesText.setText( numberFormat.format( (int)(WorkoutDetails.caloriesBurnt)));
				
					// Elevation gain and loss are shown with one decimal after up and down arrows.
					elevationGainText.setText("\u2197 "+String.format("%.1f",WorkoutDetails.elevationGain));
					elevationLossText.setText("\u2198 "+String.format("%.1f",WorkoutDetails.elevationLoss));
					
					mapDistanceText.setText(numberFormat.
							format(WorkoutDetails.totalDistance/WorkoutDetails.autoLapDistance));
					mapSpeedText.setText(getPace(SystemClock.elapsedRealtime() - WorkoutDetails.startTime, WorkoutDetails.totalDistance));
					// Every accepted fix after the first is stored, including those too close to
					// draw, so the stored track is finer than the drawn one.
					WorkoutDetails.dbHandler.createPoint(location.getLatitude(), location.getLongitude(), 
							location.getAltitude(), location.getTime(), WorkoutDetails.totalDistance, WorkoutDetails.heartRate, 
							WorkoutDetails.getDuration(), location.getSpeed(), 0,location.getBearing());	
				 }

		}
        //follow my position
        if(WorkoutDetails.followMyPosition){
        	GeoPoint currentGeoPoint =  new GeoPoint ((int)(location.getLatitude()*1e6), 
        			(int)(location.getLongitude()*1e6));
        	// The map pans only when the fix leaves the visible area, so it does not jump on every
        	// fix.
        	if(!positionIsVisible(currentGeoPoint))
        		mapController.animateTo(currentGeoPoint);
        }
	}
	
	public void onProviderDisabled(String provider) {
		
	}

	public void onProviderEnabled(String provider) {
		
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		
		// Items have no ids; onOptionsItemSelected tells them apart by comparing titles with these
		// strings.
		menu.add(R.string.start).setIcon(R.drawable.ic_action_start).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(R.string.menu_records).setIcon(R.drawable.ic_action_record).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		String runKeeperToken = prefs.getString("RUNKEEPER_SAVED_TOKEN", null);
		// The street team entry appears only when a RunKeeper token is saved.
		if(runKeeperToken != null)
		    menu.add(R.string.runkeeper_street_team).setIcon(R.drawable.ic_action_record_upload).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(R.string.menu_settings).setIcon(R.drawable.ic_action_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		 // The Start item becomes Stop below and back to Start on Stop, so one menu item toggles
		 // the workout by its current title.
		 if (item.getTitle().equals(getString(R.string.start))) {//start recording the route
			 WorkoutDetails.init(this);
			 // Dropping and recreating the tables discards the previous session's points and laps
			 // before new ones arrive.
			 WorkoutDetails.dbHandler.deleteTables();
			 WorkoutDetails.dbHandler.createNewTables();
			 // Rows are removed from the end so the remaining indices stay valid during the loop.
			 for (int i = lapTable.getChildCount()-1; i >=0; i--){
				  lapTable.removeViewAt(i);
			 }			 
			 routeTrackerChart.reset();
			 routeTrackerChart.refreshGraph();
			 // A null lastDrawnPoint makes the next accepted fix take the start-of-route branch in
			 // onLocationChanged.
			 lastDrawnPoint = null;
			 mapOverlays.clear();
			 mapOverlays.add(myLocationOverlay);
			 startOverlay.removeOverlay();
			 stopOverlay.removeOverlay();
			 pushPinOverlay.removeOverlay();
			 // A new pin overlay is made because the old one may still sit in overlay lists;
			 // AddLapInformation adds this one on the first lap.
			 pushPinOverlay = new LocationOverlay(getResources().getDrawable(R.drawable.blue_pushpin), this, mapView);
			 layout.invalidate();
			 
			 // When GPS is disabled the reset above still happens, but no recording starts and the
			 // title stays Start.
			 if(locationManager.isProviderEnabled(locationProvider)){
				 updateElapsedTime.run();
				 WorkoutDetails.startActivity();
				  
				  /*start counting and inactivate share/Save*/
				if( menuShare != null) menuShare.setEnabled(false);
				if( menuSaveAs != null) menuSaveAs.setEnabled(false);
				if( menuSaveAs != null) menuRetrieveRoute.setEnabled(false);
				if( menuUploadRecord != null) menuUploadRecord.setEnabled(false);
				
				// Places the first auto lap one auto-lap distance from the start.
				if(WorkoutDetails.autoLapEnabled)
					WorkoutDetails.nextPointToAutoLap = WorkoutDetails.totalDistance+WorkoutDetails.autoLapDistance;
				
				myLocationOverlay.enableMyLocation();
				locationManager.requestLocationUpdates(locationProvider, 0, 1, this);
				item.setTitle(getString(R.string.stop));//change the title
				item.setIcon(R.drawable.ic_action_stop);
			 }else
				 Toast.makeText(getApplicationContext(), R.string.no_location_provider, Toast.LENGTH_LONG).show();
			 
		 }else if (item.getTitle().equals(getString(R.string.stop))) {
			 	// Stops the activity and the clock, zooms to the full route, then closes the route
			 	// through stopTracking before saving.
			 	WorkoutDetails.stopActivity();
			    mHandler.removeCallbacks(updateElapsedTime);//stop timer
			    MapViewCustom mapViewCustom = new MapViewCustom("route", mapView);
				mapViewCustom.showFullRoute();
				stopTracking();
				item.setTitle(R.string.start);
				item.setIcon(R.drawable.ic_action_start);
				// A workout row is saved only if points exist. Its row id is captured for the
				// upload dialog, which reads the workout's column 1 and passes it to the upload.
				if(WorkoutDetails.dbHandler.getPointCount() > 0){
					final long latestRow = WorkoutDetails.dbHandler.createWorkout(null);
					// A saved RunKeeper token longer than five characters counts as present; the
					// "" default fails the test. Yes uploads and later posts through
					// uploadRunKeeperCompleted, Cancel posts a finish message now.
					if(prefs.getString("RUNKEEPER_SAVED_TOKEN", "").length() > 5){
						 new AlertDialog.Builder(RouteTracker.this)
				         .setTitle(R.string.runkeeper_workout_finished)
				         .setMessage(R.string.runkeeper_upload_activity)
				         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
										 RunKeeperWorkout runkeeper = new RunKeeperWorkout(RouteTracker.this);
										 Cursor cursor = WorkoutDetails.dbHandler.getWorkoutTableByRowId(latestRow);
										 runkeeper.uploadWorkout(cursor.getString(1), WorkoutDetails.weather,
												 WorkoutDetails.getAverageHeartRate(),uploadRunKeeperCompleted);										 
										 cursor.close();
										 dialog.cancel();
									 }
								})
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
						    	fbWorkoutHandler.updateWorkoutToFacebook(getString(R.string.facebook_finish_activity),"http://www.runkeeper.com");
						        /* User clicked Cancel */
						    	dialog.cancel();
						    }
						})
					.create()
					.show();
					}
					else
					    fbWorkoutHandler.updateWorkoutToFacebook(getString(R.string.facebook_finish_activity),"http://www.runkeeper.com");
					
				}
		 }else if(item.getTitle().equals(getString(R.string.menu_records))){
				// The records list is refused while a workout is recording.
				if(WorkoutDetails.isRecording)//while recording, not able to view records 
					Toast.makeText(this, R.string.please_stop_recording, Toast.LENGTH_LONG).show();
				else
			    startActivityForResult(new Intent(this, RouteTrackerListRecords.class), GET_CODE);
		 }else if(item.getTitle().equals(getString(R.string.menu_settings))){
			  startActivity(new Intent(this, RouteTrackerPreferences.class));
		 }else if(item.getTitle().equals(getString(R.string.runkeeper_street_team))){
			  startActivity(new Intent(this, StreetTeamList.class));
		 }
	      return true;
	}

	
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Facebook request code is handled; results for the records list are ignored.
        if (requestCode == FACEBOOK_CODE) {
        	Utility.mFacebook.authorizeCallback(requestCode, resultCode, data);
        }
    }
    
    //record a lap at the current position
	public  void AddLapInformation(){
		float previousDistance = 0;
		long   previousDuration = 0;
		
		String placeName = getCurrentAddress();

		// getCurrentAddress normally returns " " when it finds nothing; that single space has
		// length 1, so it is kept and only null or "" become "-".
		if(placeName == null || placeName.length() <=0)
			placeName = "-";
		if(WorkoutDetails.dbHandler.getPointCount()>0){
			// The pin overlay joins the map only with the first lap of a workout; later laps add
			// markers to that same overlay.
			if(WorkoutDetails.dbHandler.getInfoCount()<=0)
				mapOverlays.add(pushPinOverlay);		 		
			else{
				previousDistance =   WorkoutDetails.dbHandler.
								getOneInfo(WorkoutDetails.dbHandler.getLastInfoRow()).getTotalDistance();
				previousDuration = WorkoutDetails.dbHandler.
			getOneInfo(WorkoutDetails.dbHandler.getLastInfoRow()).getTotalTime();
			}
	
			// Elapsed time since Start minus the total stored with the last lap. 600000 ms elapsed
			// against a previous total of 420000 ms gives a 180000 ms lap.
			long currentDuration = SystemClock.elapsedRealtime()-WorkoutDetails.startTime - previousDuration; //get the only duration
			float  currentDistance  =  WorkoutDetails.totalDistance - previousDistance;
			// The last argument is metres per millisecond times 3600, which is km/h: 1000 m in
			// 300000 ms gives 12. A zero duration yields 0 instead of dividing.
			try{
			 WorkoutDetails.dbHandler.createInfo( placeName,
							WorkoutDetails.currentPoint.getLatitudeE6()/1e6,
							WorkoutDetails.currentPoint.getLongitudeE6()/1e6,
							currentDuration,
							SystemClock.elapsedRealtime()-WorkoutDetails.startTime,//total duration
							currentDistance,
							WorkoutDetails.totalDistance, 
							WorkoutDetails.getAverageHeartRate(),
							(currentDuration <=0)?0:(3600*currentDistance/currentDuration));			  
			}catch(Exception e){
				// Used when the first insert throws, for instance with no current point. It takes
				// coordinates from the last stored point and writes a heart rate of 0.
				WorkoutDetails.dbHandler.createInfo( placeName,
						WorkoutDetails.dbHandler.getGeoPoint(WorkoutDetails.dbHandler.getLastRow()).getLatitudeE6()/1e6,
						WorkoutDetails.dbHandler.getGeoPoint(WorkoutDetails.dbHandler.getLastRow()).getLongitudeE6()/1e6,
						currentDuration,
						SystemClock.elapsedRealtime()-WorkoutDetails.startTime,//total duration
						currentDistance,
						WorkoutDetails.totalDistance, 
						0,
						(currentDuration <=0)?0:(3600*currentDistance/currentDuration));
			}
			//add this lap to the table
			TableRow tr = new TableRow(this);
			tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView number = new TextView(this);
			// The lap number is the count of lap rows after this insert, so the first lap shows 1.
			number.setText(String.valueOf(WorkoutDetails.dbHandler.getInfoCount()));
			number.setTextAppearance(this, R.style.TextAppearance_Sherlock_Widget_PopupMenu_Large);
			number.setTextColor(0xccffffff);
			number.setGravity(Gravity.CENTER);	
			
			TextView distance = new TextView(this);
			distance.setText(WorkoutDetails.getDistanceString(WorkoutDetails.totalDistance - previousDistance, false));
			distance.setTextAppearance(this, R.style.TextAppearance_Sherlock_Widget_PopupMenu_Large);
			distance.setTextColor(0xccffffff);
			distance.setGravity(Gravity.CENTER);	
			
			TextView time = new TextView(this);
			time.setText(WorkoutDetails.getTimeString(currentDuration));
			time.setTextAppearance(this, R.style.TextAppearance_Sherlock_Widget_PopupMenu_Large);
			time.setTextColor(0xccffffff);
			time.setGravity(Gravity.CENTER);	
			
			TextView pace = new TextView(this);
			pace.setText(WorkoutDetails.getPaceString(currentDuration, currentDistance, false));
			pace.setTextAppearance(this, R.style.TextAppearance_Sherlock_Widget_PopupMenu_Large);
			pace.setTextColor(0xccffffff);
			pace.setGravity(Gravity.CENTER);
            
			tr.addView(number);
			tr.addView(distance);
			tr.addView(time);
			tr.addView(pace);
			tr.setPadding(0, 10, 0, 10);

			tr.setBackgroundDrawable(lapBackground);
			lapTable.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			                                      ViewGroup.LayoutParams.WRAP_CONTENT));
			// Only names longer than two characters are posted as the place, so " " and "-" fall
			// back to a generic tracking message. The lap time is measured again from the clock.
			if(placeName.length() >2)
				updateLapToFacebook(placeName,getTimeString(SystemClock.elapsedRealtime() - WorkoutDetails.startTime - previousDuration),
						numberFormat.format((WorkoutDetails.totalDistance - previousDistance) / WorkoutDetails.autoLapDistance)
						+WorkoutDetails.distanceUnit);
			else
				updateLapToFacebook(getString(R.string.facebook_tracking_activity),getTimeString(SystemClock.elapsedRealtime() - WorkoutDetails.startTime - previousDuration),
						numberFormat.format((WorkoutDetails.totalDistance - previousDistance) / WorkoutDetails.autoLapDistance)
						+WorkoutDetails.distanceUnit);
			//notifiy the user the lap details
	          NumberFormat notificationNumberFormat = DecimalFormat.getInstance();
	          // Keeps at most two integer digits in the notification's distance.
	          notificationNumberFormat.setMaximumIntegerDigits(2);
	          CharSequence contentTitle = placeName;
	          CharSequence contentText =    getString(R.string.notification_alert)+" "+
	          notificationNumberFormat.format(WorkoutDetails.totalDistance/WorkoutDetails.autoLapDistance)+
	          WorkoutDetails.distanceUnit;
			Intent i = new Intent(this, NotificationService.class);
			i.putExtra(NotificationService.EXTRA_TITLE, contentTitle);
			i.putExtra(NotificationService.EXTRA_DESCRIPTION, contentText);
			startService(i);
			//draw marks on the map
			if(WorkoutDetails.isRecording){
				OverlayItem overlayitem = new OverlayItem(WorkoutDetails.currentPoint,getString(R.string.lap)+
						                                  " "+ WorkoutDetails.dbHandler.getInfoCount(),
						                                  String.valueOf(WorkoutDetails.dbHandler.getLastInfoRow()));
		    	pushPinOverlay.addOverlay(overlayitem);
			}
		}
	}
	
	
	
	
	/**
	 * Gives " " when no point is stored, when the geocoder finds nothing, when the first two
	 * address lines match, or on any exception. Otherwise it joins the first result's address
	 * lines, skipping any that equal the country name, each followed by a space.
	 */
	public String getCurrentAddress(){
		String lastFoundGeoLocation;
		// Requires at least one stored point; lastRow must be above zero before geocoding.
		int lastRow = (int)WorkoutDetails.dbHandler.getLastRow();
		
		try{
			if(lastRow > 0){	
					List<Address> addresses = 
							geocoder.getFromLocation(WorkoutDetails.currentPoint.getLatitudeE6()/1e6, 
													 WorkoutDetails.currentPoint.getLongitudeE6()/1e6, 
													 1);
					if(!addresses.isEmpty()){
						if(addresses.get(0).getAddressLine(0).equals(addresses.get(0).getAddressLine(1)))
								lastFoundGeoLocation = " ";
						else
 					    {
							lastFoundGeoLocation = "";
							for(int i = 0; i <=addresses.get(0).getMaxAddressLineIndex(); i++)
								if(!addresses.get(0).getAddressLine(i).equalsIgnoreCase(addresses.get(0).getCountryName())){
								   lastFoundGeoLocation += addresses.get(0).getAddressLine(i);	
								   if(i <= addresses.get(0).getMaxAddressLineIndex())
									   lastFoundGeoLocation += " ";
								}
						}
					}
			    else
				    lastFoundGeoLocation = " "; //there is no need to record so many unknown
		}else
			   lastFoundGeoLocation = " ";
		}catch(Exception e){
		 lastFoundGeoLocation = " ";
		} 
		return lastFoundGeoLocation;
    }

	
	/**
	 * With stored points it draws the last segment from the last drawn point, adds the stop
	 * marker, records the final lap and, if the preference is on, adds a calendar event. Without
	 * points it only shows a toast.
	 */
	private void stopTracking(){
		
		if(WorkoutDetails.dbHandler.getPointCount() >0){
			mapView.getOverlays().add(new ShowRoute (lastDrawnPoint,
	                	                             WorkoutDetails.currentPoint,routeColor));
			OverlayItem overlayitem = new OverlayItem(WorkoutDetails.currentPoint,
	                	                       null, null);
		     stopOverlay.addOverlay(overlayitem);
		     mapOverlays.add(stopOverlay);
		     //add info
		     AddLapInformation();
		     
		     if(prefs.getBoolean("calendar_update_preference", false)){
				if(!addCalendarActivity())
					Toast.makeText(getApplicationContext(), getString(R.string.update_calendar_failed), Toast.LENGTH_LONG).show();
			 }
		}else
	    	Toast.makeText(getApplicationContext(), R.string.no_data, Toast.LENGTH_LONG).show();
	}
	
	private boolean positionIsVisible(GeoPoint point){
		GeoPoint centerGeoPoint = mapView.getMapCenter();
		int latSpanVisible = mapView.getLatitudeSpan();
		int lngSpanVisible = mapView.getLongitudeSpan();
        // Strict bounds test in microdegrees around the map center. With a center latitude of
        // 48000000 and a span of 20000, latitudes between 47990000 and 48010000, exclusive, count
        // as visible.
        if(point.getLatitudeE6()   < centerGeoPoint.getLatitudeE6() + latSpanVisible/2
           && point.getLatitudeE6()   > centerGeoPoint.getLatitudeE6() - latSpanVisible/2 
           && point.getLongitudeE6()  < centerGeoPoint.getLongitudeE6() + lngSpanVisible/2
           && point.getLongitudeE6()  > centerGeoPoint.getLongitudeE6() - lngSpanVisible/2)
        	return true;
        else
        	return false;
    }
	
	private String getPace(long time, float distance){
    	// Pace is milliseconds per auto-lap distance. 600000 ms over 2000 m with a distance of
    	// 1000 gives 300000 ms, shown as "05:00".
    	long pace = (long)(WorkoutDetails.autoLapDistance*time/distance);
    	int s = (int)(pace/1000)%60;
    	int m = (int)(pace/(1000*60)%60);
    	int h = (int)(pace/(1000*60*60)%24);
    	String paceString="";
    	 
    	// Hours appear only when nonzero, and they wrap at 24.
    	if(h<=0)
    	   paceString = String.format("%02d:%02d", m,s);
    	else
    	   paceString = String.format("%02d:%02d:%02d", h,m,s);
	   return paceString;
    }
	
	 
	 private boolean addCalendarActivity(){
		boolean bAdd =true;
    	String calendarEventLocation="";
    	String calendarEventDescription="";
    	
    	Cursor cursor = WorkoutDetails.dbHandler.fetchAllInfos();
    	// Takes the first lap row whose location is neither null nor a single space; an empty
    	// cursor skips the loop and leaves the location empty.
    	while(!cursor.isAfterLast() && cursor.getCount()>0){
    		String theLocation = cursor.getString(1);
    		if(theLocation!= null && !theLocation.equals(" ")){
    			calendarEventLocation = theLocation;
    			break;
    		}else
    			cursor.moveToNext();
    	}
    	// The last lap row's columns 5 and 7 feed getPace below as time and distance.
    	cursor.moveToLast();//for displaying other details
   	    String weather="";
   	    if(WorkoutDetails.weather!= null)
   	    	weather =  ((prefs.getString("temperature_preference", "1").equals("1"))?
   	    	           (WorkoutDetails.weather.getTempCelsius()+getString(R.string.celsius_degree)):
   	            	   (WorkoutDetails.weather.getTempFahrenheit()+getString(R.string.fahrenheit_degree)))
   	            	   +" "+WorkoutDetails.weather.getHumidity()+" "+
   	            	   WorkoutDetails.weather.getCondition();
   	    // Distance and duration come from the on-screen text views, so they match what was last
   	    // displayed.
   	    calendarEventDescription =
   	    		getString(R.string.distance_with_colon)+distanceText.getText().toString()+WorkoutDetails.distanceUnit+"\n"+
   	    		getString(R.string.duration_with_colon)+durationText.getText().toString()+"\n"+
   	    		getString(R.string.pace_with_colon)+getPace(cursor.getLong(5), cursor.getFloat(7))+"\n"
   	    		+weather;
   		cursor.close();
   	    try{
   	    	  // From Ice Cream Sandwich on, the calendar provider is queried by its public
   	    	  // authority and the event goes into the first calendar listed. With no calendars,
   	    	  // CalIds[0] throws and the catch returns false.
   	    	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
   	    		ContentResolver cr = getContentResolver();
   	    		Cursor cursor_calendar = cr.query(Uri.parse("content://com.android.calendar/calendars"), 
   	    				                          new String [] {"_id",
   	    				                                         "calendar_displayName"}, null, null, null);
   	      					 cursor_calendar.moveToFirst();
   	      		    		 String [] CalNames = new String[cursor_calendar.getCount()];
   	      		    		 int [] CalIds = new int[cursor_calendar.getCount()];
   	      		    		 for (int i = 0; i < CalNames.length; i++) {
   	      		    			 CalIds[i] = cursor_calendar.getInt(0);
   	      		    			 CalNames[i] = cursor_calendar.getString(1);
   	      		    			 cursor_calendar.moveToNext();
   	      		    		 }
   	      		    cursor_calendar.close();
   	      		    ContentValues values = new ContentValues();
  	  				
   	      		    values.put("calendar_id", CalIds[0]);//add to the first calendar Calendars
   	      		    values.put("title", getString(R.string.app_name));
  	  				values.put("allDay", 0);
  	  				Cursor c = WorkoutDetails.dbHandler.fetchAllPoints();
  	  				values.put("dtstart", c.getLong(4)); // time of the first point
  	  				c.moveToLast();
  	  	    	 	values.put("dtend", c.getLong(4)); // time of the last point
  	  	    	 	c.close();
  	  	    	 	// The provider rejects inserts without an event time zone, so the device's
  	  	    	 	// default zone is used.
  	  	    	 	values.put("eventTimezone", Calendar.getInstance().getTimeZone().getID());
  	  				values.put("eventLocation", calendarEventLocation);
  	  				values.put("description",  calendarEventDescription);
  	  				values.put("hasAlarm", false);
  	  				cr.insert(Uri.parse("content://com.android.calendar/events"), values);
  	  				
   	    	}else{//pre-ICS calendar provider
   	    	
   	    		// Older devices use whichever calendar authority getCalendarUriBase finds, with
   	    		// the older column names.
   	    		String calendars_uri_str = getCalendarUriBase(this);
  				/** Create an event */
   	    		Uri EVENTS_URI = Uri.parse(calendars_uri_str+"events");
   	    		ContentResolver cr = getContentResolver();
   	    		Cursor cursor_calendar = cr.query(Uri.parse(calendars_uri_str+"calendars"), new String [] {"_id","displayname"}, null, null, null);
   	  		   
   	  		    	cursor_calendar.moveToFirst();
   	  		    	String [] CalNames = new String[cursor_calendar.getCount()];
   	  		    	int [] CalIds = new int[cursor_calendar.getCount()];
   	  		    	for (int i = 0; i < CalNames.length; i++) {
   	  		    		CalIds[i] = cursor_calendar.getInt(0);
   	  		    		CalNames[i] = cursor_calendar.getString(1);
   	  		    		cursor_calendar.moveToNext();
   		  		    	}
   	  		    	cursor_calendar.close();
   	  		    	
  	  				ContentValues values = new ContentValues();
  	  				
  	  				
  	  				values.put("calendar_id", CalIds[0]);
  	  				values.put("title", getString(R.string.app_name));
  	  				values.put("allDay", 0);
  	  				Cursor c = WorkoutDetails.dbHandler.fetchAllPoints();
  	  				values.put("dtstart", c.getLong(4)); // time of the first point
  	  				c.moveToLast();
  	  	    	 	values.put("dtend", c.getLong(4)); // time of the last point
  	  	    	 	c.close();
  	  				values.put("eventLocation", calendarEventLocation);
  	  	    	 	values.put("description", calendarEventDescription);
  	  			    values.put("visibility", false);
  	  				values.put("hasAlarm", false);
  	  				cr.insert(EVENTS_URI, values);
   	    		}
   	 }catch(Exception ex){
   		 ex.printStackTrace();
   		 bAdd = false;
   	 }
   	 return bAdd;
    }
	 
	 /**
	  * Tries the older calendar authority first, then the newer one. It returns the matching base
	  * URI ending in a slash, or null when neither query gives a cursor; query exceptions are
	  * swallowed.
	  */
	 private String getCalendarUriBase(Activity act) {

		 String calendarUriBase = null;
		   Uri calendars = Uri.parse("content://calendar/calendars");
		   Cursor managedCursor = null;
		   try {
		        managedCursor = act.managedQuery(calendars, null, null, null, null);
		   } catch (Exception e) {
		      
		   }
		   if (managedCursor != null) {
		      calendarUriBase = "content://calendar/";
		      managedCursor.close();
		   } else {
		      calendars = Uri.parse("content://com.android.calendar/calendars");
		      try {
		          managedCursor = act.managedQuery(calendars, null, null, null, null);
		      } catch (Exception e) {
		           
		      }
		      if (managedCursor != null) {
		          calendarUriBase = "content://com.android.calendar/";
		          managedCursor.close();
		      } 
		      
		   }
		   return calendarUriBase;
		}
	 
	 /**
	  * Reports true only for an active network that is connected.
	  */
	 private boolean isNetworkAvailable() {
		    ConnectivityManager cm = 
		        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo	 networkInfo = cm.getActiveNetworkInfo();
		    // if no network is available networkInfo will be null, otherwise check if we are connected
		    if (networkInfo != null && networkInfo.isConnected()) {
		        return true;
		    } 
		    return false;
		}
	 
	 /**
	  * Formats milliseconds as hh:mm:ss with hours wrapping at 24: 3723000 ms gives "01:02:03".
	  */
	 private String getTimeString(long durations){
		 
		  int sec = (int)((durations)/1000) % 60; //second in range of 0 ~ 59
		  int min = (int)((durations/(1000*60)) % 60); //minute in range of 0 ~ 59
		  int hr = (int)((durations/(1000*60*60)) % 24);//hour in range of 0 ~ 23
		  return String.format("%02d:%02d:%02d", hr, min, sec);	 
	 }
	 
	 /**
	  * Posts only when a Facebook user name is saved and the per-lap update preference is on. The
	  * caption uses the on-screen totals, and the description uses the lap time and distance
	  * passed in.
	  */
	 private void updateLapToFacebook(String place, String lapTime,String lapDistance){
		if (prefs.getString("FACEBOOK_USER_NAME",null) != null) {
			if (prefs.getBoolean("key_facebook_update_on_lap", false)) {

				Bundle params = new Bundle();
				params.putString
				("picture","https://lh3.ggpht.com/aANbQ8P6wDjjiD-JSaiI0wD0H_s06ORnqD0pp7dhkY_M_rhUOeiK7X_AAcjmDRd3Kyk");
				params.putString("caption",getString(R.string.elapse_time) +
						" "+ durationText.getText().toString() + " | "+ 
						getString(R.string.total_distance) + " "+ 
						distanceText.getText().toString() +WorkoutDetails.distanceUnit);
				params.putString("description",
						getString(R.string.lap_time) +" "+lapTime+" | "+
						getString(R.string.lap_distance)+" "+lapDistance);
				params.putString("name", place);
				params.putString("link","https://play.google.com/store/apps/details?id=com.selvador.android.routetracker");

				//User defined actions
				JSONArray actionArray = new JSONArray();
				JSONObject actionItem = new JSONObject();
				// A JSONException is only printed; the action item is still added to the array,
				// which is sent as a JSON string.
				try{
					actionItem.put("name",getString(R.string.facebook_custom_action_track_route));
					actionItem.put("link","https://play.google.com/store/apps/details?id=com.selvador.android.routetracker");
				}catch(JSONException e){
					e.printStackTrace();
				}
				actionArray.put(actionItem);
				params.putString("actions", actionArray.toString());

				fbWorkoutHandler.updateToFacebook(params);
			}
		}
	 }
	      
	
	
}
