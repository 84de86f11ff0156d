/*
 * Abstract Stackable that records open element names on a string stack, where pop removes the top
 * only when it matches the closing name. Subclasses must supply addData, and getStack returns null
 * here.
 */
package peltevo.shared.stackable;

import java.util.Stack;

import org.xml.sax.Attributes;

public abstract class SimpleStackable implements Stackable {
	
	protected Stack<String> stack;
	
	public SimpleStackable() {
		stack = new Stack<String>();
	}
	
	public Stack<Stackable> getStack() {
		return null;
	}
	
	public void push(String qName, Attributes atts) {
		stack.push(qName);
	}
	
	public void pop(String qName) {
		// peek throws EmptyStackException if a pop arrives with no name on the stack.
		if (stack.peek().equals(qName)) {
			stack.pop();
		}
	}
	

}
