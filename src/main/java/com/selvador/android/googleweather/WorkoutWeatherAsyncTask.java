/*
 * Fetches and parses a weather feed off the UI thread for the GeoPoint passed to execute, then, on
 * the UI thread, stores the result in WorkoutDetails and fills the supplied views. doInBackground
 * uses only the first point and reuses WeatherHandler for parsing. onPostExecute skips each view
 * whose value is missing.
 */
package com.selvador.android.googleweather;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.selvador.android.routetracker.ImageDownloader;
import com.selvador.android.routetracker.WorkoutDetails;

import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkoutWeatherAsyncTask extends
		AsyncTask<GeoPoint, Void, WeatherCondition> {

	@Override
	protected WeatherCondition doInBackground(GeoPoint... params) {
		WeatherHandler weatherHandler = null;
		GeoPoint currentLocation = params[0];
		try {
			// GeoPoint stores microdegrees, so dividing by 1e6 gives decimal degrees: a latitudeE6
			// of 51500000 becomes 51.5.
			String queryString = "http://free.worldweatheronline.com/feed/weather.ashx?q="
					+ currentLocation.getLatitudeE6() / 1e6
					+ ","
					+ currentLocation.getLongitudeE6()
					/ 1e6
					+ "&format=xml&num_of_days=2&key=YOUR_API_KEY";
			// log the query without the API key
			Log.d("String", queryString.substring(0, queryString.indexOf("&key=")));
			URL url = new URL(queryString.replace(" ", "%20"));
			URLConnection urlConnection = url.openConnection();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// never resolve external entities
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			weatherHandler = new WeatherHandler();
			xr.setContentHandler(weatherHandler);
			// Unlike WorkoutWeather, this sets no connect or read timeout, so the background call
			// waits under the connection's default timeouts.
			xr.parse(new InputSource(urlConnection.getInputStream()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null when setup failed before the handler was created; a handler whose document never
		// started also returns null from getWeather.
		return weatherHandler == null ? null : weatherHandler.getWeather();
	}

	@Override
	protected void onPostExecute(WeatherCondition wt) {
		if (wt != null) {
			// Published through a static field of WorkoutDetails; the temperature text below is
			// read from WorkoutDetails rather than taken directly from wt.
			WorkoutDetails.weather = wt;
			if (wt.getHumidity() != null) {
				this.humidity.setText(wt.getHumidity());
			}

			if (WorkoutDetails.getTemperature() != null) {
				this.temperature.setText(WorkoutDetails.getTemperature());
			}

			if (wt.getIconURL() != null) {
				new ImageDownloader().download(wt.getIconURL(), this.weatherIcon);
			}
		}
	}

	private ImageView weatherIcon;
	private TextView temperature;
	private TextView humidity;
	private boolean celsius = true;

	/**
	 * Holds the views that onPostExecute fills on the UI thread; because an AsyncTask instance
	 * executes only once, each fetch needs a new task.
	 */
	public WorkoutWeatherAsyncTask(ImageView weatherIcon,
			TextView temperature, TextView humidity, boolean celsius) {
		this.weatherIcon = weatherIcon;
		this.temperature = temperature;
		this.humidity = humidity;
		this.celsius = celsius;
	}

}
