/*
 * Parses a weather XML document through SAX callbacks and copies humidity, Celsius and Fahrenheit
 * temperature, icon URL and description text into one WeatherCondition, but only for elements
 * nested inside current_condition. startElement raises a flag for the element just opened and
 * empties the text buffer, endElement lowers that flag, and characters writes the text gathered so
 * far into each field whose flag is raised. getWeather returns the object built for the most
 * recent document.
 */
package com.selvador.android.googleweather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherHandler extends DefaultHandler {
	/**
	 * Set while inside current_condition; every field write in characters depends on it, so the
	 * same tags elsewhere in the document are ignored.
	 */
	private boolean in_current_conditions = false;
	private boolean in_humidity = false;
	private boolean in_temperature_C = false;
	private boolean in_temperature_F = false;
	private boolean in_icon = false;
	private boolean in_condition = false;
	private WeatherCondition currentWeather;
	// The current element's text so far: a parser may hand it over in several pieces.
	private StringBuilder text = new StringBuilder();

	@Override
	public void startDocument() throws SAXException {
		// A new object is created for each parse, so getWeather returns null until a document has
		// started.
		currentWeather = new WeatherCondition();
	}

	@Override
	public void endDocument() throws SAXException {
		// nothing to do
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		text.setLength(0);
		if (localName.equals("current_condition")) {
			this.in_current_conditions = true;
		} else if (localName.equals("humidity")) {
			this.in_humidity = true;
		} else if (localName.equals("temp_C")) {
			this.in_temperature_C = true;

		} else if (localName.equals("temp_F")) {
			this.in_temperature_F = true;

		} else if (localName.equals("weatherIconUrl")) {
			this.in_icon = true;

		} else if (localName.equals("weatherDesc")) {
			this.in_condition = true;
		}

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("current_condition")) {
			this.in_current_conditions = false;
		} else if (localName.equals("humidity")) {
			this.in_humidity = false;
		} else if (localName.equals("temp_C")) {
			this.in_temperature_C = false;
		} else if (localName.equals("temp_F")) {
			this.in_temperature_F = false;
		} else if (localName.equals("weatherIconUrl")) {
			this.in_icon = false;
		} else if (localName.equals("weatherDesc")) {
			this.in_condition = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
			{
		// Each chunk rewrites the field with all text so far, so humidity delivered as "7" then
		// "8" sets "7%" and then "78%".
		String inputString = text.append(ch, start, length).toString();

		if (this.in_current_conditions) {
			if (this.in_humidity) {
				currentWeather.setHumidity(inputString + "%");
			}
			if (this.in_temperature_C) {
				currentWeather.setTempCelsius(inputString);
			}
			if (this.in_temperature_F) {
				currentWeather.setTempFahrenheit(inputString);
			}
			if (this.in_icon) {
				currentWeather.setIconURL(inputString);
			}
			if (this.in_condition) {
				currentWeather.setCondition(inputString);
			}
		
		}
	}

	public WeatherCondition getWeather() {
		return currentWeather;
	}

}
