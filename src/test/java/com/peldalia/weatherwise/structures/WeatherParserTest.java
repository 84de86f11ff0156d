package com.peldalia.weatherwise.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import peltevo.shared.stackable.StackParser;

@RunWith(RobolectricTestRunner.class)
public class WeatherParserTest {

	private static final String FEED = "<data>"
			+ "<n><a>princeton junction</a><r>New Jersey</r><c>US</c><l>40.3</l><g>-74.6</g></n>"
			+ "<f><i>50</i><e>10</e><j>113</j><k>Sunny</k><b>4</b></f>"
			+ "<w><d>2012-11-28</d><mF>55</mF><nF>41</nF><j>302</j><b>6</b>"
			+ "<h><t>300</t><j>302</j><b>12</b></h><h><t>600</t><j>113</j><b>3</b></h></w>"
			+ "</data>";

	@Test
	public void parsesCurrentConditionsDaysAndTheNearestArea() throws Exception {
		WeatherParser parser = new WeatherParser();
		Stack<Weather> stack = new StackParser<Weather>(parser).parse(new InputSource(new StringReader(FEED)));

		assertEquals(2, stack.size());
		Weather current = stack.get(0);
		assertTrue(current.currentWeather);
		assertEquals("50", current.currentF);
		assertEquals("Sunny", current.weatherDesc);
		assertFalse(current.hasWind());

		Weather day = stack.get(1);
		assertFalse(day.currentWeather);
		assertEquals("55", day.tempMaxF);
		assertEquals(2, day.getHourly().size());
		// The strongest hourly wind (12 mph) decides, not the day's own 6 mph.
		assertTrue(day.hasWind());

		LWLocation area = parser.getLocation();
		assertEquals("Princeton Junction", area.city);
		assertEquals("New Jersey", area.state);
		assertEquals("40.3", area.latitude);
	}

	@Test
	public void weatherCodesMapToConditions() {
		assertEquals(Weather.CONDITION_CLEAR, Weather.getConditions(113));
		assertEquals(Weather.CONDITION_CLOUDY, Weather.getConditions(122));
		assertEquals(Weather.CONDITION_HAZE_FOG, Weather.getConditions(143));
	}
}
