/*
 * Holds the current weather as text for display, with no parsing or conversion. Temperatures,
 * humidity, the icon address and the condition wording are kept exactly as they were set, so
 * humidity can carry its percent sign, as in 70%. The two temperatures are stored separately and
 * are never worked out from each other.
 */
package com.selvador.android.googleweather;

/**
 * The current weather as read from the feed. Each field stays null until it is set.
 */
public class WeatherCondition {
	private String tempCelsius;
	private String tempFahrenheit;
	private String humidity;
	private String iconURL;
	private String condition;

	public String getTempCelsius() {
		return tempCelsius;
	}

	public void setTempCelsius(String tempCelsius) {
		this.tempCelsius = tempCelsius;
	}

	public String getTempFahrenheit() {
		return tempFahrenheit;
	}

	public void setTempFahrenheit(String tempFahrenheit) {
		this.tempFahrenheit = tempFahrenheit;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
}
