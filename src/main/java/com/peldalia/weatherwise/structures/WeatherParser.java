/*
 * Routes streamed SAX-style element events to the Stackable object being built. A top-level "w" or
 * "f" element starts a Weather, created with false or true respectively, and "n" starts an
 * LWLocation. Nested elements and text go to that object until its own closing tag. At that tag a
 * Weather is pushed onto the stack and a location is kept for getLocation.
 */
package com.peldalia.weatherwise.structures;

import peltevo.shared.stackable.Stackable;

import java.util.Stack;

import org.xml.sax.Attributes;

public class WeatherParser implements Stackable {
    private static final String _current_condition      = "f";
    private static final String _weather                = "w";
    private static final String _nearest_area           = "n";

    /**
     * Null between top-level elements. Top-level elements other than the three tags are ignored,
     * along with their text.
     */
    Stackable current = null;
    
    Stack<Stackable> localstack = new Stack<Stackable>();
    
    private LWLocation location = null;
    
    public LWLocation getLocation() {
    	return location;
    }
    
	public void addData(char[] ch, int start, int length) {
		if (current != null) {
			current.addData(ch, start, length);
		}
	}

	public Stack<Stackable> getStack() {
		return localstack;
	}

	/**
	 * Closing tags are matched by name alone, so an inner element named "w", "f" or "n" inside an
	 * open object ends that object at the inner tag.
	 */
	public void pop(String str) {
		if (current != null) {
			if (str.equals(_weather)) {
				localstack.push(current);
				current = null;
			} else if (str.equals(_current_condition)) {
				localstack.push(current);
				current = null;
			} else if (str.equals(_nearest_area)) {
				// A later "n" element replaces any earlier location.
				location = (LWLocation) current;
				current = null;
			} else {
				current.pop(str);
			}
		}
	}

	public void push(String str, Attributes attr) {
		if (current == null) {
			if (str.equals(_weather)) {
				current = new Weather(false);
			} else if (str.equals(_current_condition)) {
				current = new Weather(true);
			} else if (str.equals(_nearest_area)) {
				current = new LWLocation();
			}
		} else {
			current.push(str, attr);
		}
	}
}
