/*
 * Shows the stored workouts as a list, filtered by one of four action-bar tabs, and lets the user
 * open, rename, delete, export, upload or import records. Selecting a tab resets the shared
 * calendar to the current time and calls prepareArrayList, which queries WorkoutDetails.dbHandler
 * and fills itemList and the summary labels; the caller then wraps itemList in a new
 * WorkoutRecordAdapter. The previous and next buttons shift the calendar by the selected tab's
 * unit and rebuild the list the same way. A long press stores the row in workoutRecord and opens a
 * contextual action mode whose actions work on that stored record. Import parses a picked GPX file
 * in onActivityResult and then refreshes the list.
 */
package com.selvador.android.routetracker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selvador.android.facebook.FacebookWorkoutHandler;
import com.selvador.android.filehandler.GpxHandler;
import com.selvador.android.filehandler.SaveGoogleMapHtmlFile;
import com.selvador.android.filehandler.SaveGpxFile;
import com.selvador.android.filehandler.SaveKmlFile;
import com.selvador.android.runkeeper.RunKeeperWorkout;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Registers itself as tab, item click, long click and scroll listener, so all list and tab events
 * arrive in the methods below.
 */
public class RouteTrackerListRecords extends SherlockActivity implements
		ActionBar.TabListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {

	/**
	 * The system picker and the RecordGpxImportList fallback both use this code, so
	 * onActivityResult handles both results through the same branch.
	 */
	private static final int RECORD_IMPORT_REQUEST_CODE = 1;
	private int[] recordTabTitles = new int[] { R.string.record_menu_all_activities,
			R.string.record_menu_year_activities,
			R.string.record_menu_month_activities,
			R.string.record_menu_week_activities };

	/**
	 * Replaced by a new adapter on every refresh; onItemClick and onItemLongClick read rows
	 * through whichever adapter is current.
	 */
	WorkoutRecordAdapter adapter;
	private ArrayList<Object> itemList;

	ListView lview;

	/**
	 * Set by a long press and read by the action-mode callbacks and their dialogs. AddObjectToList
	 * also writes it for every row it builds, so it holds the long-pressed record only until the
	 * next list rebuild.
	 */
	private WorkoutRecordItem workoutRecord;
	/**
	 * The date whose year, month or week the filtered tabs show; onTabSelected resets it to now
	 * and the arrow buttons move it.
	 */
	private Calendar calendar;
	private ImageButton previousButton;
	private ImageButton nextButton;

	private TextView activitySummaryValue;
	private TextView mileageSummaryValue;
	private TextView dateRangeValue;
	/**
	 * The last started action mode, or null before the first long press; clicks and scrolls call
	 * finish() on it.
	 */
	private ActionMode mMode = null;

	/** Called when the acitivty is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		calendar = Calendar.getInstance();

		lview = (ListView) findViewById(R.id.recordsListView);
		lview.setOnItemClickListener(this);
		lview.setOnItemLongClickListener(this);

		previousButton = (ImageButton) findViewById(R.id.prevButton);
		nextButton = (ImageButton) findViewById(R.id.nextButton);

		activitySummaryValue = (TextView) findViewById(R.id.recordWorkoutValue);
		mileageSummaryValue = (TextView) findViewById(R.id.recordMileageValue);
		dateRangeValue = (TextView) findViewById(R.id.recordDateRange);

		// createFromAsset throws if the font asset is missing, so the layout would never get its
		// listeners.
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/WCManoNegraBoldBta.otf");
		activitySummaryValue.setTypeface(font);
		mileageSummaryValue.setTypeface(font);
		dateRangeValue.setTypeface(font);
		lview.setOnScrollListener(this);

		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab positions follow recordTabTitles: 0 all, 1 year, 2 month, 3 week. On position 0
				// the calendar is left unchanged, and the buttons are hidden there anyway.
				switch (getSupportActionBar().getSelectedTab().getPosition()) {
				case 1:
					calendar.add(Calendar.YEAR, -1);
					break;
				case 2:
					calendar.add(Calendar.MONTH, -1);
					break;
				case 3:
					calendar.add(Calendar.WEEK_OF_YEAR, -1);
					break;
				default:
					break;
				}
				prepareArrayList(getSupportActionBar().getSelectedTab()
						.getPosition());
				// A fresh adapter is built because prepareArrayList replaces itemList with a new
				// list instead of refilling the old one.
				adapter = new WorkoutRecordAdapter(RouteTrackerListRecords.this,
						itemList);
				lview.setAdapter(adapter);
			}
		});

		// Mirrors the previous button. Calendar.add carries over into larger fields, so on the
		// month tab a step forward from December moves to January of the following year.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (getSupportActionBar().getSelectedTab().getPosition()) {
				case 1:
					calendar.add(Calendar.YEAR, 1);
					break;
				case 2:
					calendar.add(Calendar.MONTH, 1);
					break;
				case 3:
					calendar.add(Calendar.WEEK_OF_YEAR, 1);
					break;
				default:
					break;
				}
				prepareArrayList(getSupportActionBar().getSelectedTab()
						.getPosition());
				adapter = new WorkoutRecordAdapter(RouteTrackerListRecords.this,
						itemList);
				lview.setAdapter(adapter);
			}
		});

		// setup action bar for tabs
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// A tab's position in recordTabTitles is the countOption that prepareArrayList receives, so the
		// array order and the switch cases must stay in step.
		for (int i = 0; i < recordTabTitles.length; i++) {
			// The initial list is not loaded in onCreate; it is loaded by onTabSelected once a tab
			// becomes selected.
			ActionBar.Tab tab = getSupportActionBar().newTab();
			tab.setText(recordTabTitles[i]);
			tab.setTabListener(this);
			getSupportActionBar().addTab(tab);
		}

	}

	/**
	 * Opens the selected workout record.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Closes any open contextual bar before the detail screen starts.
		if (mMode != null)
			mMode.finish();
		// The adapter row is cast to WorkoutRecordItem, so every item in itemList must be of that
		// type.
		workoutRecord = (WorkoutRecordItem) adapter.getItem(position);
		Bundle bundle = new Bundle();
		// The detail activity receives only the database row id, under this key, and loads the
		// record itself.
		bundle.putLong("RECORD_DATABASE_ROW_ID", workoutRecord.getDBRowId());
		Intent workoutRecordIntent = new Intent(getApplicationContext(),
				RouteTrackerRecordsActivity.class);
		workoutRecordIntent.putExtras(bundle);
		startActivity(workoutRecordIntent);
	}

	/**
	 * Starts the action mode for the long-pressed workout record.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true below consumes the long press, so onItemClick does not fire for the same
		// touch.
		workoutRecord = (WorkoutRecordItem) adapter.getItem(position);
		mMode = startActionMode(new AnActionModeOfEpicProportions());
		mMode.setTitle(workoutRecord.getTitle());
		return true;
	}

	/**
	 * Rebuilds itemList and the summary labels for a tab: 1 is year, 2 month, 3 week, and any
	 * other value shows all workouts with the arrow buttons hidden. The cursor is closed before
	 * returning, and the caller must wrap itemList in a new adapter itself.
	 */
	public void prepareArrayList(int countOption) {
		itemList = new ArrayList<Object>();
		Cursor workoutsCursor;
		float mileageTotal = 0;
		switch (countOption) {
		case 1:
			workoutsCursor = WorkoutDetails.dbHandler
					.fetchWorkoutsByYear(calendar.get(Calendar.YEAR));
			previousButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			dateRangeValue.setText(getString(R.string.record_menu_year_activities)
					+ "-" + calendar.get(Calendar.YEAR));
			break;
		case 2:
			workoutsCursor = WorkoutDetails.dbHandler.fetchWorkoutsByMonth(
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
			previousButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			dateRangeValue.setText(getString(R.string.record_menu_year_activities)
					+ "-"
					+ calendar.get(Calendar.YEAR)
					+ " "
					+ getString(R.string.record_menu_month_activities)
					+ "-"
					+ (calendar.get(Calendar.MONTH) + 1));
			break;
		case 3:
			// SQLite's %W week: weeks start on Monday, days before the year's first Monday are week 0
			workoutsCursor = WorkoutDetails.dbHandler.fetchWorkoutsByWeek(
					calendar.get(Calendar.YEAR),
					(calendar.get(Calendar.DAY_OF_YEAR) + 6 - (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) / 7);
			previousButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			dateRangeValue.setText(getString(R.string.record_menu_year_activities)
					+ "-"
					+ calendar.get(Calendar.YEAR)
					+ " "
					+ getString(R.string.record_menu_week_activities)
					+ "-" + calendar.get(Calendar.WEEK_OF_YEAR));
			break;
		default:
			workoutsCursor = WorkoutDetails.dbHandler.fetchAllWorkouts();
			previousButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
			// The range label takes the date string at index 3 from the last row and from the
			// first row. It keeps the first ten characters of each, so those values must be at
			// least ten characters long or substring throws.
			if (workoutsCursor.getCount() > 0) {
				workoutsCursor.moveToLast();
				String oldestWorkoutDate = workoutsCursor.getString(3);
				// moveToFirst here also places the cursor on the first row for the loop below.
				workoutsCursor.moveToFirst();
				String newestWorkoutDate = workoutsCursor.getString(3);
				dateRangeValue.setText(oldestWorkoutDate.substring(0, 10)	+ " - " + newestWorkoutDate.substring(0, 10));
			} else {
				dateRangeValue.setText(R.string.no_records);
			}
			break;
		}
		// Reading starts at the cursor's current position, so the year, month and week queries
		// must return a cursor already on its first row; the count check skips the loop for an
		// empty result.
		while (workoutsCursor.getCount() > 0
				&& !workoutsCursor.isAfterLast()) {
			// The value at index 7 is both added to the running total and passed as the row's
			// distance, so the mileage label equals the sum of the listed distances.
			mileageTotal += workoutsCursor.getFloat(7);
			AddObjectToList(new WorkoutActivityType(this).getWorkoutDrawableResources(workoutsCursor.getString(4)),
					workoutsCursor.getLong(0),
					workoutsCursor.getString(19),
					workoutsCursor.getString(3),
					workoutsCursor.getString(1),
					workoutsCursor.getString(2),
					workoutsCursor.getFloat(7),
					workoutsCursor.getLong(6),
					workoutsCursor.getFloat(11),
					workoutsCursor.getFloat(12),
					workoutsCursor.getFloat(10));
			workoutsCursor.moveToNext();
		}
		// Reports the number of rows in the query result, which is also the number of items added
		// to itemList.
		activitySummaryValue.setText(String.valueOf(workoutsCursor.getCount()));
		mileageSummaryValue.setText(WorkoutDetails.getDistanceString(
				mileageTotal, true));
		// Closed only after the loop has copied every value, since values cannot be read from a
		// closed cursor.
		workoutsCursor.close();
	}

	public void AddObjectToList(int drawable, long id, String title,
			String subTitle, String trackpointTable, String infoTable,
			float distance, long duration, float elevationGain,
			float elevationLoss, float calories) {
		// The constructor's argument order differs from this method's parameters: id, both table
		// names, then title and subtitle, followed by the formatted strings and the drawable.
		workoutRecord = new WorkoutRecordItem(
				id,
				trackpointTable,
				infoTable,
				title,
				subTitle,
				WorkoutDetails.getDistanceString(distance, true),
				WorkoutDetails.getTimeString(duration),
				"\u2197 " + String.format("%.1f", elevationGain)
						+ " | \u2198 " + String.format("%.1f", elevationLoss),
				String.format("%.1f", calories), drawable);
		itemList.add(workoutRecord);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Resetting the calendar means switching tabs always starts again from the current year,
		// month or week.
		calendar = Calendar.getInstance();
		prepareArrayList(tab.getPosition());
		adapter = new WorkoutRecordAdapter(RouteTrackerListRecords.this,
				itemList);
		lview.setAdapter(adapter);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Any scroll callback ends an open action mode, so the contextual bar closes as soon as
		// the list reports a scroll.
		if (mMode != null)
			mMode.finish();

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		return;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items are added without ids, so onOptionsItemSelected tells them apart by comparing
		// their titles with the same string resources.
		menu.add(R.string.record_import).setIcon(R.drawable.ic_action_record_import).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(getString(R.string.record_report)).setIcon(R.drawable.ic_action_record_report).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getTitle().equals(getString(R.string.record_import))) {
			try {
				Toast.makeText(this, R.string.record_import_gpx_reminder, Toast.LENGTH_LONG).show();
				// If no app can handle this intent, startActivityForResult throws and the catch
				// opens RecordGpxImportList under the same request code instead.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("file/*");
				this.startActivityForResult(intent, RouteTrackerListRecords.RECORD_IMPORT_REQUEST_CODE);
			} catch (Exception e) {
				Intent fileListIntent = new Intent(this, RecordGpxImportList.class);
				this.startActivityForResult(fileListIntent, RouteTrackerListRecords.RECORD_IMPORT_REQUEST_CODE);
			}
		} else if(item.getTitle().equals(getString(R.string.record_report))) {
			// The report item only shows this message.
			Toast.makeText(this, R.string.please_upgrade_to_pro, Toast.LENGTH_SHORT).show();
		} 
		return true;
	}

	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(R.string.record_edit).setIcon(R.drawable.ic_action_record_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(R.string.record_upload).setIcon(R.drawable.ic_action_record_upload).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(R.string.record_export).setIcon(R.drawable.ic_action_record_export).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(R.string.record_delete).setIcon(R.drawable.ic_action_record_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu built in onCreateActionMode
			// needs no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Finishing first closes the bar while the chosen action, often a dialog, goes on
			// using the workoutRecord field.
			mode.finish(); // Action picked, so close the CAB
			final SherlockActivity parentActivity = RouteTrackerListRecords.this;
			if (item.getTitle().equals(getString(R.string.record_delete))) {
				new AlertDialog.Builder(parentActivity)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(workoutRecord.getTitle())
						.setMessage(R.string.confirm_to_delete)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										WorkoutDetails.dbHandler
												.deleteWorkout(workoutRecord
														.getDBRowId());
										// Rebuilds with the selected tab's index, so the view
										// keeps its filter and current calendar after the delete.
										prepareArrayList(getSupportActionBar()
												.getSelectedNavigationIndex());
										adapter = new WorkoutRecordAdapter(
												RouteTrackerListRecords.this,
												itemList);
										lview.setAdapter(adapter);
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										/* User clicked cancel */
										dialog.cancel();
									}
								}).create().show();
			} else if (item.getTitle().equals(getString(R.string.record_export))) {
				final CharSequence[] exportFormat = {
						getString(R.string.gpx_format),
						getString(R.string.kml_format), getString(R.string.html_format) };
				AlertDialog.Builder builder = new AlertDialog.Builder(
						parentActivity);
				builder.setTitle(R.string.file_format);
				// The index passed to onClick follows exportFormat: 0 GPX, 1 KML, 2 HTML. GPX is
				// the default branch, so any other index also writes GPX.
				builder.setItems(exportFormat,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// The saved route color is passed to KML and HTML export only;
								// blue is used when no color has been chosen.
								int workoutColor = PreferenceManager
										.getDefaultSharedPreferences(
												RouteTrackerListRecords.this)
										.getInt("key_workout_color_preference",
												Color.BLUE);
								switch (item) {
								case 1:
									// The output path is the app folder plus the title with spaces
									// turned into underscores, so "Morning Run" becomes
									// "Morning_Run".
									if (!new SaveKmlFile(
											getApplicationContext(),
											getString(R.string.app_path)
													+ File.separator
													+ workoutRecord.getTitle()
															.replace(" ", "_"),
											workoutRecord.getTrackPointTable(),
											workoutRecord.getInfoTable(),
											workoutColor,
											WorkoutDetails.weather,
											new ProgressDialog(RouteTrackerListRecords.this))
											.saved()) {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.create_kml_failed),
												Toast.LENGTH_LONG).show();
									}
									break;
								case 2:
									if (!new SaveGoogleMapHtmlFile(
											getApplicationContext(),
											getString(R.string.app_path)
													+ File.separator
													+ workoutRecord.getTitle()
															.replace(" ", "_"),
											workoutRecord.getTrackPointTable(),
											workoutRecord.getInfoTable(),
											workoutColor,
											WorkoutDetails.weather,
											new ProgressDialog(RouteTrackerListRecords.this)).saved()) {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.create_html_failed),
												Toast.LENGTH_LONG).show();
									}
									break;
								default:
									if (!new SaveGpxFile(
											getApplicationContext(),
											getString(R.string.app_path)
													+ File.separator
													+ workoutRecord.getTitle()
															.replace(" ", "_"),
											workoutRecord.getTrackPointTable(),
											workoutRecord.getInfoTable(),
											new ProgressDialog(RouteTrackerListRecords.this))
											.saved()) {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.create_gpx_failed),
												Toast.LENGTH_LONG).show();
									}
									break;
								}
							}
						}).show();
			} else if (item.getTitle().equals(getString(R.string.record_upload))) {
				RunKeeperWorkout runkeeper = new RunKeeperWorkout(RouteTrackerListRecords.this);
				// The upload result arrives later on uploadRunKeeperCompleted, which posts the
				// workout to Facebook.
				runkeeper.uploadWorkout(workoutRecord.getTrackPointTable(), null, 0, uploadRunKeeperCompleted);
			} else if (item.getTitle().equals(getString(R.string.record_edit))) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(parentActivity);
				dialog.setTitle(R.string.record_edit);
				dialog.setMessage(workoutRecord.getTitle());
				final EditText input = new EditText(parentActivity);
				dialog.setView(input);
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The new title is stored exactly as typed, empty text included, and the
						// list is rebuilt for the current tab.
						WorkoutDetails.dbHandler.updateWorkoutTitle(workoutRecord.getDBRowId(), input.getText().toString());
						prepareArrayList(getSupportActionBar().getSelectedNavigationIndex());
						adapter = new WorkoutRecordAdapter(RouteTrackerListRecords.this, itemList);
						lview.setAdapter(adapter);
					}
				});

				dialog.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
							}
						});

				dialog.show();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

		}
	};

	/**
	 * Created during field initialization on the thread that builds the activity, so handleMessage
	 * runs on that thread's Looper.
	 */
	private Handler uploadRunKeeperCompleted = new Handler() {
		public void handleMessage(Message msg) {
			FacebookWorkoutHandler fbWorkoutHandler = new FacebookWorkoutHandler(RouteTrackerListRecords.this);
			// msg.obj must be a String, or this cast throws.
			String activityLocation = (String) msg.obj;
			String activityUrl = PreferenceManager.getDefaultSharedPreferences(
					RouteTrackerListRecords.this).getString(
					"RUNKEEPER_USER_URI", null);
			if (activityUrl != null) {
				// The stored user URI is joined with the returned location, and
				// "fitnessActivities" is then replaced. Example: "base" plus
				// "/fitnessActivities/42" gives "base/activity/42".
				activityUrl = new StringBuilder(activityUrl).append(
						activityLocation).toString();
				activityUrl = activityUrl.replace("fitnessActivities",
					"activity"); 
				fbWorkoutHandler.updateWorkoutToFacebook(getString(R.string.facebook_upload_activity),
						activityUrl);
			} else {
				// Without a stored user URI, a generic finish message is posted with the site's
				// home page instead.
				fbWorkoutHandler.updateWorkoutToFacebook(getString(R.string.facebook_finish_activity),
						"http://www.runkeeper.com");
			}
		}
	};

	// Imports the GPX file picked by the user.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == RouteTrackerListRecords.RECORD_IMPORT_REQUEST_CODE && resultCode != RESULT_CANCELED && data != null) {
				// This runs before the file is opened or its extension is checked, so it runs for
				// every accepted result, including files that are not parsed.
				WorkoutDetails.dbHandler.deleteTables();
				// The path is used only for the extension check; the content itself is read
				// through the content resolver.
				String fileImport = data.getData().getPath();
				
				InputStream inputStream = getContentResolver().openInputStream(data.getData());

				// Create a new instance of the SAX parser
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				
				// Get the XMLReader of the SAXParser we created
				XMLReader xr = sp.getXMLReader();
				// Do not resolve external entities from the imported file
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Create a new ContentHandler and apply it to the XML-Reader
				if (fileImport.endsWith(".gpx")) {
					GpxHandler myXmlHandler;
					// RESULT_OK is -1, so a result from the system picker uses the one-argument
					// constructor, while any positive code returned by the fallback list is passed
					// to the handler.
					if(resultCode < 0) {
						myXmlHandler = new GpxHandler(this);
					} else { 
						myXmlHandler = new GpxHandler(this, resultCode);
					}
					xr.setContentHandler(myXmlHandler);
					// A parse error jumps to the catch, which skips the close and the refresh
					// below, ends a transaction the broken file left open and shows the error toast.
					xr.parse(new InputSource(inputStream));
				} 
				// A file without the ".gpx" suffix reaches this point unparsed; the stream is
				// closed and the list is still refreshed.
				inputStream.close();
				prepareArrayList(getSupportActionBar().getSelectedNavigationIndex());
				adapter = new WorkoutRecordAdapter(RouteTrackerListRecords.this, itemList);
				lview.setAdapter(adapter);
			}
		} catch (Exception e) {
			if (WorkoutDetails.dbHandler.database.inTransaction())
				WorkoutDetails.dbHandler.database.endTransaction();
			// The same toast covers every failure here: a null Uri, an unreadable stream, parser
			// setup and parse errors.
			Toast.makeText(this, R.string.open_file_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

}
