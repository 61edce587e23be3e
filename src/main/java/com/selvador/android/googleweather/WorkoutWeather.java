/*
 * Fetches weather XML for a coordinate pair inside the constructor, blocking the calling thread,
 * and parses it with WeatherHandler; getWeather then returns what that handler collected.
 */
package com.selvador.android.googleweather;

import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkoutWeather {
	WeatherHandler weatherHandler;
	URL url;

	public WorkoutWeather(long currentLatitude, long currentLongitude) {
		try {
			String queryString = "http://www.google.com/ig/api?weather=,,,"
					+ currentLatitude + "," + currentLongitude;
			url = new URL(queryString.replace(" ", "%20"));
			URLConnection urlConnection = url.openConnection();
			// Connecting is limited to 500 ms and each read to 1500 ms, so a slow server raises a
			// timeout that the catch below only prints.
			urlConnection.setConnectTimeout(500);
			urlConnection.setReadTimeout(1500);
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
			// Parsing runs to completion here, so the result is fully built when the constructor
			// returns.
			xr.parse(new InputSource(urlConnection.getInputStream()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public WeatherCondition getWeather() {
		return weatherHandler.getWeather();
	}

}
