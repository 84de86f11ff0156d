/*
 * Stackable that turns each mTag element into a new instance of the given class and collects the
 * finished instances. While no instance is open, events are ignored until an mTag element starts.
 * Once an instance is open, nested pushes, pops and text go to it, and a closing mTag moves it
 * onto localstack.
 */
package peltevo.shared.stackable;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;

public class StackableCollection implements Stackable {
	
	Stackable current = null;
	Stack<Stackable> localstack;
	String mTag;
	Constructor<? extends Stackable> constructor;
	
	private StackableCollection() {
		
	}
	
	public StackableCollection(String tag, Class<? extends Stackable> clazz){
		localstack = new Stack<Stackable>();
		mTag = tag;
		// Takes the first public constructor and later calls it with no arguments, so that
		// constructor must take none.
		constructor = (Constructor<? extends Stackable>) clazz.getConstructors()[0];
		
	}

	@Override
	public void addData(char[] ch, int start, int length) {
		if (current != null) {
			current.addData(ch, start, length);
		}
		
	}

	@Override
	public Stack<Stackable> getStack() {
		return localstack;
	}

	@Override
	public void pop(String qName) {
	
		if (current != null) {
			if(qName.equals(mTag)) {
				localstack.push(current);
				current = null;
			} else {
				current.pop(qName);
			}
		}
	}

	@Override
	public void push(String qName, Attributes atts) {

		if (current == null) {
			if (qName.equals(mTag)) {
				try {
					// If construction fails, current stays null, so the element's contents are
					// skipped and nothing is added for it.
					current = constructor.newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		} else {
			current.push(qName, atts);
		}
	}
	
	public String toString() {
		Iterator<Stackable> it = localstack.iterator();
		String result = "";
		while(it.hasNext()) {
			result += it.next().toString();
		}
		return result;
	}

}
