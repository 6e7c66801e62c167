/*
 * Checked exception that Command.fromValue throws for a code it does not know.
 */
package com.velrevel.streamplayer.player.ytdl;

public class IllegalCommandException extends Exception {

	private static final long serialVersionUID = -8269863958875814009L;

	public IllegalCommandException() {
		super();
	}

	public IllegalCommandException(String message) {
		super(message);
	}
}
