/*
 * Callback contract a StackParser drives: push on element start, pop on element end, addData for
 * text, and getStack for the results.
 */
package peltevo.shared.stackable;

import java.util.Stack;

import org.xml.sax.Attributes;

public interface Stackable {
	
	public Stack<Stackable> getStack ();
	
	public void push (String qName, Attributes atts);
	
	public void pop (String qName);
	
	public void addData (char[] ch, int start, int length);
	
}
