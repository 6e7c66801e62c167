/*
 * Checked exception with an optional message, which callers must catch or declare.
 */
package com.velrevel.streamplayer.player.ytdl;

public class IllegalAddressTypeException extends Exception {

	private static final long serialVersionUID = 7031880864591750085L;

	public IllegalAddressTypeException() {
		super();
	}

	public IllegalAddressTypeException(String message) {
		super(message);
	}
}
