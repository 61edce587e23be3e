/*
 * Checks the weather lookups at three levels: WorkoutWeather against the local WeatherServer,
 * WeatherHandler parsing raw XML, and WorkoutWeatherAsyncTask when no server answers.
 */
package com.selvador.android.googleweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.selvador.android.routetracker.WorkoutDetails;
import com.selvador.android.stubs.server.WeatherServer;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The weather lookups: a place's condition from the feed stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void workoutWeatherGivesTheConditionForAPlace() throws Exception {
		WeatherServer.start();
		// The server is stopped in finally, so a failed assertion does not leave it running for
		// the other tests.
		try {
			WeatherCondition berlin = new WorkoutWeather(52520000L, 13405000L).getWeather();
			assertEquals("Overcast", berlin.getCondition());
			assertEquals("8", berlin.getTempCelsius());
			assertEquals("46", berlin.getTempFahrenheit());
			assertEquals("70%", berlin.getHumidity());
		} finally {
			WeatherServer.stop();
		}
	}

	@Test
	public void theHandlerKeepsOnlyCurrentConditionsValues() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		WeatherHandler handler = new WeatherHandler();
		reader.setContentHandler(handler);
		// A character reference splits an element's text into pieces.
		reader.parse(new InputSource(new StringReader("<data><humidity>1</humidity><current_condition><temp_C>1&#53;</temp_C>"
				+ "<humidity>6&#53;</humidity><weatherDesc>Fog</weatherDesc></current_condition><weather>"
				+ "<weatherDesc>Snow</weatherDesc><humidity>2</humidity></weather></data>")));
		// Only values inside current_condition count. The earlier humidity 1 and the later Snow
		// and humidity 2 inside weather are ignored, and the split pieces 1 and 5 are joined into
		// 15.
		assertEquals("15", handler.getWeather().getTempCelsius());
		assertEquals("Fog", handler.getWeather().getCondition());
		// The handler adds a percent sign to humidity, so 65 becomes 65%.
		assertEquals("65%", handler.getWeather().getHumidity());
	}

	@Test
	public void noAnswerLeavesTheFieldsAsTheyWere() throws Exception {
		WorkoutDetails.init(app);
		WeatherCondition before = WorkoutDetails.weather;
		TextView temperature = new TextView(app);
		temperature.setText("--");
		WorkoutWeatherAsyncTask task = new WorkoutWeatherAsyncTask(new ImageView(app), temperature, new TextView(app), true);
		// Without a server the request fails. get() waits for the background part, and idling the
		// main looper runs onPostExecute.
		task.execute(new GeoPoint(51500000, -127800)); // no weather server running
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("--", temperature.getText().toString());
		// On failure the label keeps its old text, and WorkoutDetails.weather is still the same
		// object.
		assertSame(before, WorkoutDetails.weather);
	}
}
