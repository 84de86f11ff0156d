/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: thrown when a text is
 * longer than its character buffer.
 */
package org.andengine.entity.text.exception;

public class OutOfCharactersException extends IndexOutOfBoundsException {

	public OutOfCharactersException(final String pMessage) {
		super(pMessage);
	}
}
