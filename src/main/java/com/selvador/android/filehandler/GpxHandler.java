/*
 * Imports one track of a GPX file through SAX into the workout store held in WorkoutDetails. The
 * handler counts trk elements and acts only on the one numbered routeNumber, the first by default.
 * For that track the tables are recreated and a transaction is opened. Each trkpt with a usable
 * time is then fed to WorkoutDetails.updateLocation and stored as a point, and the end of the
 * track writes summary info and a workout row before committing. Flags set in startElement and
 * cleared in endElement tell characters which value the current text belongs to.
 */
package com.selvador.android.filehandler;

import android.content.Context;

import com.selvador.android.routetracker.GpxPoint;
import com.selvador.android.routetracker.WorkoutDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxHandler extends DefaultHandler {


	/**
	 * This is the 1-based index of the track to import. It is decremented at each trk start and
	 * reaches zero only at the chosen one. For example, with whichRoute 2 the first trk gives 1
	 * and the second gives 0 and is imported, while later tracks go negative and are skipped.
	 */
	int routeNumber = 1;
	private boolean in_trk = false;
	private boolean in_elv = false;
	private boolean in_time = false;
	private boolean in_tpx = false;
	private boolean in_tpxhr = false;
	private boolean in_name = false;
	private ArrayList<GpxPoint> recordPoints = new ArrayList<GpxPoint>();
	double longitude;
	double latitude;
	double altitude;
	/**
	 * Stays -1 until an hr value is read. It is never reset per point, so a point without hr
	 * reuses the last value read.
	 */
	int heartRate = -1;
	String name;
	String time;
	private String inputString = "";
	/**
	 * Time of the last stored point; it becomes the workout's end time.
	 */
	long lastPointTime = 0;
	/**
	 * Sentinel below any real altitude, meaning no previous point yet.
	 */
	double lastAltitude = -100000;
	GpxPoint point;
	private Context mContext;

	public GpxHandler(Context context) {
		mContext = context;
	}
	
	public GpxHandler(Context context, int whichRoute) {
		routeNumber = whichRoute;
		mContext = context;
	}

	public ArrayList<GpxPoint> getGpxData() {
		return this.recordPoints;
	}

	@Override
	public void startDocument() throws SAXException {
		this.recordPoints = new ArrayList<GpxPoint>();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		inputString = "";
		// Matches on localName, so the parser must be namespace aware. Only the selected track
		// reopens the tables and begins a transaction, which its end commits.
		if (localName.equals("trk")) {
			routeNumber --;
			if(routeNumber == 0) {
				WorkoutDetails.dbHandler.close();
				WorkoutDetails.init(mContext);
				WorkoutDetails.dbHandler.createNewTables();
				WorkoutDetails.dbHandler.database.beginTransaction();
				in_trk = true;
			}
		}else if (localName.equals("name")) {
			in_name = true;
		}else if (localName.equals("trkpt")) {
			// Both attributes must be present and numeric; otherwise parsing throws out of the
			// parse.
			longitude = Double.parseDouble(atts.getValue("lon"));
			latitude = Double.parseDouble(atts.getValue("lat"));
			// Clearing the time means a point without its own time element is skipped rather than
			// stored with the previous point's time.
			time = null;
		} else if (localName.equalsIgnoreCase("ele")) {
			in_elv = true;
		} else if (localName.equalsIgnoreCase("time")) {
			in_time = true;
		} else if (localName.equalsIgnoreCase("TrackPointExtension")) {
			in_tpx = true;
		} else if (localName.equalsIgnoreCase("hr")) {
			in_tpxhr = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// End tags outside the chosen track are ignored.
		if(in_trk) {
			if (localName.equals("trk")) {
				WorkoutDetails.endTime = lastPointTime;
				// The current point's E6 integer coordinates are divided by 1E6 to give degrees;
				// for example, 52500000 becomes 52.5.
				WorkoutDetails.dbHandler.createInfo(" ", WorkoutDetails.currentPoint.getLatitudeE6()/1E6, WorkoutDetails.currentPoint.getLongitudeE6()/1E6, WorkoutDetails.getDuration(), WorkoutDetails.getDuration(), WorkoutDetails.totalDistance, WorkoutDetails.totalDistance, WorkoutDetails.getAverageHeartRate(), WorkoutDetails.getAverageSpeed());
				WorkoutDetails.dbHandler.createWorkout(null);
				WorkoutDetails.dbHandler.database.setTransactionSuccessful();
				WorkoutDetails.dbHandler.database.endTransaction();
				in_trk = false;
			}else if (localName.equals("name")) {
				in_name = false;
			}else if (localName.equals("trkpt")) {
				// ignore altitude jumps of more than 500 from the previous point
				if(lastAltitude > -100000) {
					// With a previous altitude of 100 and a reading of 700, the difference of 600
					// keeps altitude at 100. The replaced value becomes lastAltitude, so the next
					// point is also compared against 100.
					if(Math.abs(altitude - lastAltitude) > 500) {
						altitude = lastAltitude;
					}
				}
				lastAltitude = altitude;

				// A full YYYY-MM-DDTHH:MM:SSZ value is 20 characters long. Shorter times skip the
				// point entirely, so it neither updates the totals nor is stored.
				if(time != null && time.length() >=20) {
					lastPointTime = getMillisFromGpxFormat(time);
					// The first timed point sets the start time, but only while fileTime is not
					// positive; the inner length check repeats the outer one.
					if(WorkoutDetails.fileTime <= 0 && time.length() >= 20) {
						WorkoutDetails.startTime = getMillisFromGpxFormat(time);
						WorkoutDetails.fileTime = WorkoutDetails.startTime;
					}
					float speed = WorkoutDetails.updateLocation(latitude, longitude, altitude, lastPointTime, heartRate);
					// The elapsed value is relative to the start; for example, a point 90 s after
					// the first stores 90000 ms.
					WorkoutDetails.dbHandler.createPoint(latitude, longitude, altitude, lastPointTime, WorkoutDetails.totalDistance, heartRate, lastPointTime - WorkoutDetails.startTime, speed, 0, 0);                            					
				}
			} else if (localName.equalsIgnoreCase("ele")) {
				in_elv = false;
			} else if (localName.equalsIgnoreCase("time")) {
				in_time = false;
			} else if (localName.equalsIgnoreCase("TrackPointExtension")) {
				in_tpx = false;
			} else if (localName.equalsIgnoreCase("hr")) {
				in_tpxhr = false;
			}
		}
		
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// Text is gathered from the last element start, so text delivered in several chunks is
		// kept whole.
		inputString += new String(ch, start, length);
		if(in_trk) {
			if (in_time) {
				time = inputString;
			}
			if (in_name) {
				name = inputString;
			}
			if (in_elv) {
				// Parsing runs on every chunk of the accumulated text, so the value from the last
				// call, over the whole text, is what remains.
				altitude = Double.parseDouble(inputString);
			}
			if(in_tpx) {
				if(in_tpxhr){
					// Heart rate is taken only from an hr element inside TrackPointExtension.
					heartRate = Integer.parseInt(inputString);
				}			
	
			}
		}
		
	}


	/**
	 * Reads fixed offsets of YYYY-MM-DDTHH:MM:SS as UTC, as GPX times are; any zone suffix is ignored.
	 * Milliseconds are zero. If parsing fails, the current time, to the second, is returned.
	 */
	private long getMillisFromGpxFormat(String s) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.MILLISECOND, 0);
		try{
		// Calendar months are 0-based, hence the minus one; for example, "07" becomes 6.
		cal.set(Integer.parseInt(s.substring(0, 4)), 
				Integer.parseInt(s.substring(5, 7)) - 1, 
				Integer.parseInt(s.substring(8, 10)), 
				Integer.parseInt(s.substring(11, 13)),
				Integer.parseInt(s.substring(14, 16)), 
				Integer.parseInt(s.substring(17, 19)));
		}catch(Exception e)			{
			e.printStackTrace();
		}
		return cal.getTimeInMillis();
	}
}
