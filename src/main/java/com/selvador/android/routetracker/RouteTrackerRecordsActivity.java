/*
 * Shows one saved workout on three swipeable pages: a summary with totals and an elevation and
 * pace chart, a map of the route with a seek bar that steps through every recorded point, and a
 * table of laps. onCreate reads the workout row and builds the pages. It then draws the route and
 * fills the chart from one track-point cursor, loads the laps, and only then hands the pages to
 * the adapter. That cursor stays open for the whole activity: the seek bar, the drawer and the
 * street view button read whichever row it was last moved to, and onDestroy closes it. The chart
 * view is built in onResume from the dataset and renderer that loadTrackPoints prepares.
 */
package com.selvador.android.routetracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.selvador.android.heartratedetection.HeartRateConstants;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class RouteTrackerRecordsActivity extends SherlockMapActivity{

	//Work out progress bars...
	private TextView mTextProgress = null;
	/**
	 * Drawer labels show the seek bar's row as "n/total", then that row's distance, duration and
	 * heart rate.
	 */
	private TextView mTextDistance = null;
	private TextView mTextDuration = null;
	private TextView mTextHeartRate = null;
	/**
	 * Summary page values, set once in onCreate from the workout row.
	 */
	private TextView recordDistanceValue, recordPaceValue, recordDurationValue,recordCalorieValue;
	private TextView recordPaceTitle, recordDistanceTitle;
	private LinearLayout graphLayout;
	private CustomViewPager workoutPage;
	private AdView adView;
	//Lap information
	private TableLayout lapTable;
	/**
	 * Name of this workout's lap table, from column 2 of the workout row; both overlays and
	 * loadLapInformation read it.
	 */
	private String lapInformationTable;
	/*Maps*/
	private MapView mapView;
	private List<Overlay> mapOverlays;
	/**
	 * recordOverlay holds at most the single marker for the seek bar's row; showDetailedProgress
	 * replaces it and closing the drawer removes it. pushPinOverlay gets one pin per lap.
	 */
	private LocationOverlay recordOverlay, pushPinOverlay;
	/*Sliding drawer*/
	private ImageButton progressDrawerButton;
	private ImageButton streetViewButton;
	/*Seek Bar*/
	private SeekBar recordSeekBar;
	/**
	 * Number of track points; the seek bar runs from 0 to mMax - 1, so each position is a row
	 * index of progressCursor.
	 */
	private int mMax;
	/**
	 * Shared by loadTrackPoints, showDetailedProgress and the street view button; each reads the
	 * row the last move left it on.
	 */
	private Cursor progressCursor;
	private String trackPointTable;
	/*Charts*/
	private GraphicalView mChartView;
    /**
     * Elevation is added first and pace second, so they pair with the red and yellow renderers
     * that setRenderer adds in that order.
     */
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    /**
     * Two scales: scale 0 for elevation and scale 1 for pace. loadTrackPoints replaces this
     * instance before onResume builds the chart, so the chart never uses this first renderer.
     */
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(2);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*Actionbar*/
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar_ForceOverflow);
		setContentView(R.layout.activity_record_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		//Ads
		adView = (AdView)this.findViewById(R.id.adView);
		
		//Getting the workout details from bundle
		Bundle extras = getIntent().getExtras();
		// The starting intent must carry RECORD_DATABASE_ROW_ID, since the extras are read with no
		// check.
		long rowId = extras.getLong("RECORD_DATABASE_ROW_ID");
		// The cursor is read without any move, so this relies on getWorkoutTableByRowId leaving it
		// on the matching row.
		Cursor workout = WorkoutDetails.dbHandler.getWorkoutTableByRowId(rowId);
		//Columns: 1 track point table, 2 lap info table, 4 sport type
		trackPointTable = workout.getString(1);
		lapInformationTable = workout.getString(2);
		String sportName = workout.getString(4);
		
		//Setting all the views
		final List<View> views = new ArrayList<View>();
		View summaryPage = View.inflate(this, R.layout.record_summary, null);
		View mapPage = View.inflate(this, R.layout.record_map, null);
		View lapPage = View.inflate(this, R.layout.workout_lap, null);
		
		// record_summary page related Initializations
	    recordDistanceTitle = (TextView)summaryPage.findViewById(R.id.recordDistanceTitle);
	    recordPaceTitle = (TextView)summaryPage.findViewById(R.id.recordPaceTitle);
	    recordDistanceValue = (TextView) summaryPage.findViewById(R.id.recordDistanceValue);
	    recordDurationValue = (TextView) summaryPage.findViewById(R.id.recordElapsedTimeValue);
	    recordPaceValue = (TextView) summaryPage.findViewById(R.id.recordPaceValue);
	    recordCalorieValue =  (TextView) summaryPage.findViewById(R.id.recordCaloriesValue);
	    // change font 
	    Typeface numericFont = Typeface.createFromAsset(getAssets(), "fonts/WCManoNegraBoldBta.otf");
        // Set the font
	    recordDistanceValue.setTypeface(numericFont);
	    recordDurationValue.setTypeface(numericFont);
	    recordPaceValue.setTypeface(numericFont);
	    recordCalorieValue.setTypeface(numericFont);
	    
		
	    //WorkoutPageAdapter
		final WorkoutPageAdapter recordPageAdapter = new WorkoutPageAdapter(views, this);
		workoutPage = (CustomViewPager)findViewById(R.id.recordViewPager);
		workoutPage.setAdapter(recordPageAdapter);
		workoutPage.setCurrentItem(0);

		lapTable = (TableLayout)lapPage.findViewById(R.id.lapDetailsTable);
	    // record_map page related initialization
		mapView = (MapView) mapPage.findViewById(R.id.recordMapview);
	    recordSeekBar = (SeekBar)mapPage.findViewById(R.id.progressSeekBar);
		progressDrawerButton = (ImageButton)mapPage.findViewById(R.id.handle);
		streetViewButton = (ImageButton)mapPage.findViewById(R.id.button_street_view);
	    recordOverlay = new LocationOverlay(lapInformationTable, this.getResources().getDrawable(R.drawable.lightblue), this,mapView);
	    SlidingDrawer progressDrawer = (SlidingDrawer)mapPage.findViewById(R.id.progressSlidingDrawer);
	    
	    mMax = (int)WorkoutDetails.dbHandler.getPointCount(trackPointTable);
	    // Example: 250 points give a maximum of 249, so progress 0 to 249 is shown as 1/250 to
	    // 250/250.
	    recordSeekBar.setMax(mMax - 1);
	    // The thumb icon is the drawable that WorkoutActivityType maps to this workout's sport
	    // name.
	    recordSeekBar.setThumb(this.getResources().getDrawable(new WorkoutActivityType(this).getWorkoutDrawableResources(sportName)));
	    this.mapOverlays = mapView.getOverlays();
	    this.mapOverlays.add(recordOverlay);
	    // Not added to the map here; loadLapInformation adds it once it starts adding lap pins.
	    pushPinOverlay = new LocationOverlay(lapInformationTable, this.getResources().getDrawable(R.drawable.pink_pushpin), this,mapView);
	    //Initializization for ProgressBar
		mTextProgress = (TextView)mapPage.findViewById(R.id.record_drawer_progress);
		mTextDistance = (TextView)mapPage.findViewById(R.id.record_drawer_distance);
		mTextDuration = (TextView)mapPage.findViewById(R.id.record_drawer_duration);
		mTextHeartRate = (TextView)mapPage.findViewById(R.id.record_drawer_heartrate);
		// Placeholders stay until the drawer is opened or the seek bar moves.
		mTextProgress.setText("1/" + mMax);
		mTextDistance.setText(getString(R.string.distance_with_colon) + " --");
		mTextDuration.setText(getString(R.string.duration_with_colon) + " --:--:-- ");
		mTextHeartRate.setText(getString(R.string.heart_rate_with_colon) + " --");
		graphLayout = (LinearLayout)summaryPage.findViewById(R.id.recordChart);
		
		//Columns: 6 duration, 10 calories, 7 total distance, 9 average pace
	    recordDurationValue.setText(WorkoutDetails.getDurationString(workout.getLong(6)));
	    recordCalorieValue.setText(String.format("%.2f", workout.getFloat(10)));
	    // The stored total is divided by WorkoutDetails.autoLapDistance; with a stored 5000 and a
	    // divisor of 1000 this shows 5.000. The titles below name km or mile to match
	    // WorkoutDetails.unitInKm.
	    recordDistanceValue.setText(String.format("%.3f", workout.getFloat(7) / WorkoutDetails.autoLapDistance));
	    recordPaceValue.setText(WorkoutDetails.getPaceString(workout.getLong(9), 1000, false));
	    
	    if(WorkoutDetails.unitInKm){
	    	recordDistanceTitle.setText(this.getString(R.string.title_distance_km));
		    recordPaceTitle.setText(this.getString(R.string.title_pace_avg_min_per_km));
	    }
	    else{
	    	recordDistanceTitle.setText(this.getString(R.string.title_distance_mile));
		    recordPaceTitle.setText(this.getString(R.string.title_pace_avg_min_per_mile));
	    }
	    //Always make sure to close cursor
	    workout.close();
	    
		// loadTrackPoints reads its first point from the cursor's current row, then steps to after
		// the last row. So nothing may move this cursor before that call, and it goes back to the
		// first row afterwards, the point the drawer shows first.
		progressCursor = WorkoutDetails.dbHandler.fetchAllPoints(trackPointTable);
	    //Populating track points and lap information on map
	    loadTrackPoints();
	    // This makes the street view button and the first drawer opening use the route's first
	    // point.
	    progressCursor.moveToFirst();
		loadLapInformation();
		

		views.add(summaryPage);
		views.add(mapPage);
		views.add(lapPage);
		recordPageAdapter.notifyDataSetChanged();
		
		//StreetView Button
		streetViewButton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Tool to open Google street view (columns: 1 latitude, 2 longitude, 10 bearing)
				try{
					// cbll carries latitude and longitude, and cbp carries the bearing from column
					// 10 of the current row.
					String url = "google.streetview:cbll=" + progressCursor.getDouble(1) +","+ progressCursor.getDouble(2) + "&cbp=1," + progressCursor.getFloat(10) + ",,0,1.0&mz=17";
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW , Uri.parse(url));
					startActivity(intent);
				}catch(Exception e){
					Toast.makeText(getApplicationContext(), R.string.street_view_not_installed, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		progressDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				// Opening shows the row the seek bar already points to, so reopening the drawer
				// restores the last position.
				showDetailedProgress(recordSeekBar.getProgress());
				progressDrawerButton.setImageResource(R.drawable.drawer_down);
			}
		});
		progressDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				// Only the position marker is removed; route, start, stop and lap pins stay.
				// invalidate redraws the map without it.
				recordOverlay.removeOverlay();
				mapView.invalidate();
				progressDrawerButton.setImageResource(R.drawable.drawer_up);
			}
		});
		
		recordSeekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						// Runs for user drags and for programmatic changes alike, each time moving
						// the shared cursor.
						showDetailedProgress(progress);
					}

					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
	}
	
	
	/**
	 * Returns false, since display of route is not required in this activity.
	 * 
	 * @return False
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A fresh ad request is made on every resume.
		adView.loadAd(new AdRequest());
		// The chart view is created only on the first resume and only repainted after that.
		if (mChartView == null) {
			mRenderer.setClickEnabled(true);
			// With clicks enabled, a tap within a buffer of 100 around a point selects it for
			// getCurrentSeriesAndPoint.
			mRenderer.setSelectableBuffer(100);
			mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
			mChartView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						//This provides info about selected items in chart
						SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
						// Logs the selected y value as the tag and its x value as the message.
						Log.d( seriesSelection.getValue() + "", seriesSelection.getXValue() + "");
					}
				});
			graphLayout.addView(mChartView, new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			mChartView.setEnabled(false);
		} else {
			mChartView.repaint();
		}
	}

	@Override
	protected void onDestroy() {
		// Closed before super.onDestroy so the cursor does not outlive the activity.
		progressCursor.close();
		super.onDestroy();
	}
	
	//Loading Map and Graph both
	private void loadTrackPoints(){
		int routeColour;
		GeoPoint gpFirstPoint;
		
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);        
	    // The route colour comes from preferences, and magenta is used when none is saved.
	    routeColour = pref.getInt("key_record_color_preference", Color.MAGENTA);

		//Track point columns: 1 latitude, 2 longitude, 3 altitude, 5 cumulative distance, 7 cumulative time, 8 current pace
		gpFirstPoint = new GeoPoint((int) (progressCursor.getDouble(1) * 1E6), 
				(int) (progressCursor.getDouble(2) * 1E6));
		// gpStart is the last point a segment was drawn to; gpEnd is the latest row read, and it
		// becomes the stop marker.
		GeoPoint gpStart = gpFirstPoint;
		GeoPoint gpEnd = gpFirstPoint;
		XYSeries paceSeries = new XYSeries(getString(R.string.pace), 1);
        XYSeries elevationSeries = new XYSeries(getString(R.string.elevation), 0);
		try {	
			LocationOverlay marker = 
					new LocationOverlay(this.getResources().getDrawable(R.drawable.go),this,this.mapView);
			marker.addOverlay(new OverlayItem(gpFirstPoint, null, null));
			this.mapOverlays.add(marker);
			
			// distanceBetween writes the distance in metres to results[0], and the other two slots
			// take bearings.
			float[] results = new float[3];
			
			// The loop starts on the first row, so its first pass compares the first point with
			// itself (distance 0) and adds nothing.
			while(!progressCursor.isAfterLast())
			{
		   		double latitude = progressCursor.getDouble(1);
		   		double longitude = progressCursor.getDouble(2);
		   		gpEnd = new GeoPoint((int)(latitude*1E6),(int)(longitude*1E6));
		   		//Draw ShowRoute between 2 points:
		   		android.location.Location.distanceBetween(gpStart.getLatitudeE6()/1E6,gpStart.getLongitudeE6()/1E6,latitude,longitude,results);
		   		
		   		// Rows within 20 m of the last drawn point are skipped for both the map and the
		   		// chart. Example: points 12 m and 25 m along a straight line from the start give
		   		// one segment, start to 25 m, because 12 m is not above 20.
		   		if(results[0] > 20F){
			   		this.mapView.getOverlays().add(new ShowRoute(gpStart, gpEnd, routeColour));
		   			gpStart = gpEnd;
		   			
		   			// The x axis is either cumulative distance divided by autoLapDistance or
		   			// elapsed time. When it is distance, the pace value is also scaled by
		   			// autoLapDistance/1000 before getPace.
		   			if(WorkoutDetails.displayDistance){
		   				elevationSeries.add((double)progressCursor.getFloat(5)/WorkoutDetails.autoLapDistance , progressCursor.getDouble(3));
				        paceSeries.add((double)progressCursor.getFloat(5)/WorkoutDetails.autoLapDistance , WorkoutDetails.getPace(progressCursor.getFloat(8)*WorkoutDetails.autoLapDistance/1000));
		   			}
		   			else{
				        // Elapsed milliseconds become minutes: 90000 ms is plotted at x = 1.5.
				        elevationSeries.add((double)progressCursor.getFloat(7)/60000,progressCursor.getDouble(3));
				        paceSeries.add((double)progressCursor.getFloat(7)/60000,WorkoutDetails.getPace(progressCursor.getFloat(8)));
		   			}
		   		}
		        progressCursor.moveToNext();
			}
						
		}
		catch(Exception e){
			// Any exception ends the loop, but the finally block still places the stop marker and
			// builds the chart from the points collected so far.
			e.printStackTrace();
		}
		finally{
			LocationOverlay marker = 
					new LocationOverlay(this.getResources().getDrawable(R.drawable.stop),this,this.mapView);
			// gpEnd is the last row read, or the first point when the loop read nothing.
			marker.addOverlay(new OverlayItem(gpEnd, null, null));
			this.mapOverlays.add(marker);
			 // Adding an XYSeries to the dataset
	        mDataset.addSeries(elevationSeries);
	        mDataset.addSeries(paceSeries);
	     // Creating XYSeriesRenderer to customize seriesRenderer
	        mRenderer = new XYMultipleSeriesRenderer(2);
	        setRenderer(mRenderer, new int[] {Color.RED, Color.YELLOW});
	        int length = mRenderer.getSeriesRendererCount();
	        // Turns on filled points for each series renderer that setRenderer just added.
	        for (int i = 0; i < length; i++) {
	          ((XYSeriesRenderer) mRenderer.getSeriesRendererAt(i)).setFillPoints(true);
	        }
	        mRenderer.setPanEnabled(false);
		    mRenderer.setZoomEnabled(false);
	        mRenderer.setXLabels(10);
	        mRenderer.setXTitle(getString(WorkoutDetails.displayDistance ? R.string.distance : R.string.time));
	        // Bounds are cut to whole numbers and the maximum is padded by one: x from 0.3 to 4.7
	        // gives an axis of 0 to 5.
	        mRenderer.setXAxisMin((int)elevationSeries.getMinX());
			mRenderer.setXAxisMax((int)elevationSeries.getMaxX() +1);
	        mRenderer.setXLabelsAlign(Align.RIGHT);
	        mRenderer.setYLabels(10);
	        mRenderer.setYTitle(getString(R.string.elevation), 0);
	        mRenderer.setYTitle(getString(R.string.pace), 1);
	        // Each scale takes its y range from its own series: elevation on the left axis, pace
	        // on the right.
	        mRenderer.setYAxisMin(elevationSeries.getMinY(),0);
		    mRenderer.setYAxisMax(elevationSeries.getMaxY(),0);
		    mRenderer.setYAxisMin(paceSeries.getMinY(),1);
		    mRenderer.setYAxisMax(paceSeries.getMaxY(),1);
	        mRenderer.setYAxisAlign(Align.LEFT, 0);
	        mRenderer.setYAxisAlign(Align.RIGHT, 1);
	        mRenderer.setYLabelsAlign(Align.LEFT, 0);
	        mRenderer.setYLabelsAlign(Align.RIGHT, 1);
	        mRenderer.setAxesColor(Color.LTGRAY);
	        mRenderer.setLabelsColor(Color.LTGRAY);
	        mRenderer.setShowGrid(false);
	        mRenderer.setGridColor(Color.GRAY);
	        mRenderer.setZoomButtonsVisible(false);
	        mRenderer.setApplyBackgroundColor(true);
	        mRenderer.setBackgroundColor(Color.TRANSPARENT);
	        // The alpha byte is zero, so the margins are transparent.
	        mRenderer.setMarginsColor(0x00010101);
	        mRenderer.setPanEnabled(false, false);
		}
        // Runs last, once every route segment and marker is in place.
        new MapViewCustom(trackPointTable, mapView).showFullRoute();
    }


	/**
	 * Applies shared text sizes, point size and margins, then adds one line renderer per colour,
	 * in order. Renderer i draws dataset series i, so the order of colors must match the order in
	 * which series are added.
	 */
	protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors) {
	    renderer.setAxisTitleTextSize(20);
	    renderer.setChartTitleTextSize(25);
	    renderer.setLabelsTextSize(20);
	    renderer.setLegendTextSize(20);
	    renderer.setPointSize(2f);
	    renderer.setMargins(new int[] { 20, 35, 35, 30 });
	    int length = colors.length;
	    for (int i = 0; i < length; i++) {
	      XYSeriesRenderer r = new XYSeriesRenderer();
	      r.setColor(colors[i]);
	      r.setLineWidth(2.0f);
	      renderer.addSeriesRenderer(r);
	    }
	}

	/**
	 * Moves the shared cursor to the 0-based row progress, moves the single position marker there,
	 * centres the map on it and refreshes the drawer labels.
	 */
	private void showDetailedProgress(int progress) {
		progressCursor.moveToPosition(progress);
		recordOverlay.removeOverlay();
		 GeoPoint gp = 
				new GeoPoint((int)(progressCursor.getDouble(1)*1E6),
        				(int)(progressCursor.getDouble(2)*1E6));
		OverlayItem overlayitem = new OverlayItem(gp, null, null);
		recordOverlay.addOverlay(overlayitem);		
		
		mapView.getController().animateTo(gp);
		// The row index is 0-based but shown 1-based: progress 0 of 250 reads 1/250.
		mTextProgress.setText((progress+1) + "/" + mMax);
		mTextDistance.setText(getString(R.string.distance_with_colon) + " " + WorkoutDetails.getDistanceString(progressCursor.getFloat(5), true));
		mTextDuration.setText(getString(R.string.duration_with_colon) + " " + WorkoutDetails.getTimeString(progressCursor.getLong(7)));
		//Column 6 holds the heart rate
		int hr = progressCursor.getInt(6);
		// A reading below HeartRateConstants.MIN_HEART_RATE shows "--". Only the other branch sets
		// the view visible, so this branch leaves visibility as it was.
		if ( hr >= HeartRateConstants.MIN_HEART_RATE ) {
			mTextHeartRate.setVisibility(View.VISIBLE);
			mTextHeartRate.setText(getString(R.string.heart_rate_with_colon) + " " + hr);
		} else {
			mTextHeartRate.setText(getString(R.string.heart_rate_with_colon) + " --");
		}
	}

	/**
	 * Adds one map pin and one table row per lap, reading lap rows from fetchAllInfos and each
	 * lap's point from getOneInfo.
	 */
	private void loadLapInformation(){
		//Background for each lap row
		GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                //Translucent black to translucent grey
                new int[] {0x88000000, 0x88555555});
		//Lap Details
		Cursor lapCursor = WorkoutDetails.dbHandler.fetchAllInfos(lapInformationTable);
		if(null != lapCursor){
			// i and the cursor position advance together, so lap i matches the position + 1 used
			// in the pin's title and snippet, and getOneInfo(table, i) fetches that same lap's
			// point.
			int i = 1;	//Count of lap
			// The loop starts on the cursor's current row with no moveToFirst, so it relies on
			// fetchAllInfos returning a cursor already on its first row.
			while(!lapCursor.isAfterLast()){
				mapOverlays.add(pushPinOverlay);
				OverlayItem overlayitem = new OverlayItem(
						WorkoutDetails.dbHandler.getOneInfo(lapInformationTable, i).getGeoPoint(),
						getString(R.string.lap) + " " + (lapCursor.getPosition() + 1), 
						String.valueOf(lapCursor.getPosition() + 1));
				pushPinOverlay.addOverlay(overlayitem);
				// Lap row columns 1 to 7 are passed in order; only the distance and time are used
				// below.
				LapInformation lap = new LapInformation(
						lapCursor.getString(1),
						lapCursor.getDouble(2),
						lapCursor.getDouble(3),
						lapCursor.getLong(4),
						lapCursor.getLong(5),
						lapCursor.getFloat(6),
						lapCursor.getFloat(7));
			
				TableRow row = new TableRow(this);
				row.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				TextView tv = new TextView(this);
				tv.setText(String.valueOf(i));
				tv.setTextAppearance(this, R.style.TextAppearance_Sherlock_Widget_PopupMenu_Large);
				tv.setTextColor(0xCCFFFFFF);
				tv.setGravity(Gravity.CENTER);
				row.addView(tv);
				TextView tv2 = new TextView(this);	
				tv2.setText(WorkoutDetails.getDistanceString(lap.getLapDistance(), false));
				tv2.setTextAppearance(this, R.style.TextAppearance_Sherlock_Widget_PopupMenu_Large);
				tv2.setTextColor(0xCCFFFFFF);
				tv2.setGravity(Gravity.CENTER);
				row.addView(tv2);
				TextView tv3 = new TextView(this);
				tv3.setText(WorkoutDetails.getTimeString(lap.getLapTime()));
				tv3.setTextAppearance(this, R.style.TextAppearance_Sherlock_Widget_PopupMenu_Large);
				tv3.setTextColor(0xCCFFFFFF);
				tv3.setGravity(Gravity.CENTER);
				row.addView(tv3);
				TextView tv4 = new TextView(this);
		    	tv4.setText(WorkoutDetails.getPaceString(lap.getLapTime(), lap.getLapDistance(), false));
				tv4.setTextAppearance(this, R.style.TextAppearance_Sherlock_Widget_PopupMenu_Large);
				tv4.setTextColor(0xCCFFFFFF);
				tv4.setGravity(Gravity.CENTER);
				row.addView(tv4);
				row.setPadding(0, 10, 0, 10);
				row.setBackgroundDrawable(gd);
				// Each row's cells are lap number, distance, time and the pace computed from that
				// time and distance.
				lapTable.addView(row,new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				lapCursor.moveToNext();
			 	i++;	
			}
			lapCursor.close();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes the activity; every item, handled or not, returns true.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

}
