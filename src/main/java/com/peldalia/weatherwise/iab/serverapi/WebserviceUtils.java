package com.peldalia.weatherwise.iab.serverapi;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class WebserviceUtils {

	/**
	 * A URL that is already legal is used as it is; otherwise its illegal characters (spaces and
	 * the like) are percent-escaped part by part.
	 */
	public static URL convertToURLEscapingIllegalCharacters(String string) throws MalformedURLException {
		URL url = new URL(string);
		try {
			// toURI fails on characters a URI forbids, such as a space in the path.
			url.toURI();
			return url;
		} catch (URISyntaxException e) {
			try {
				// The multi-argument URI constructor quotes illegal characters in each part, e.g.
				// "a b" becomes "a%20b".
				return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toURL();
			} catch (URISyntaxException e1) {
				throw new MalformedURLException(e1.getMessage());
			}
		}
	}
}
