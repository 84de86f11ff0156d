/*
 * SAX content handler that forwards element starts to push, element ends to pop and text to
 * addData on one Stackable, and then returns that Stackable's stack. The constructor builds a
 * namespace-aware reader with this object as its content handler, and each parse call drives a
 * document through it. Results build up inside the Stackable, so with a StackableCollection, whose
 * stack is never cleared, a second parse adds to the first parse's items.
 */
package peltevo.shared.stackable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class StackParser<T extends Stackable> extends DefaultHandler {
	@SuppressWarnings("unused")
	public static final String TAG = "stackparser";

	public static boolean DEBUG = false;
	private XMLReader xr;
	private boolean useLocalName;
	private Stackable stackable;

	public StackParser(Stackable stackable)
			throws MalformedURLException, ParserConfigurationException,
			SAXException {
		super();
		this.stackable = stackable;
		// Namespace awareness is set so SAX fills localName, which the handlers pass on while
		// useLocalName is true.
		useLocalName = true;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		xr = sp.getXMLReader();
		// Do not resolve external entities from parsed documents
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// feature not supported by this parser
		}
		xr.setContentHandler(this);

	}

	public Stack<T> parse(String url) throws IOException, SAXException {
		// A malformed string throws MalformedURLException, which is an IOException.
		URL u = new URL(url);

		
		InputStream stream = u.openStream();

		xr.parse(new InputSource(stream));

		// The cast is unchecked, so elements of some type other than T only fail with
		// ClassCastException when the caller reads them.
		@SuppressWarnings("unchecked")
		Stack<T> stack = (Stack<T>) stackable.getStack();

		return stack;
	}
	
	

	public Stack<T> parse(InputSource is) throws IOException, SAXException {
		xr.parse(is);

		@SuppressWarnings("unchecked")
		Stack<T> stack = (Stack<T>) stackable.getStack();

		return stack;
	}
	
	private StackParser () {}

	private void setUseLocalName(boolean use) {
		useLocalName = use;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if (useLocalName) {
			stackable.push(localName, atts);
		} else {
			stackable.push(qName, atts);
		}

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (useLocalName) {
			stackable.pop(localName);
		} else {
			stackable.pop(qName);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node into several calls. Each chunk is only valid within ch from
		// start for length characters during this call.
		stackable.addData(ch, start, length);
	}
}
