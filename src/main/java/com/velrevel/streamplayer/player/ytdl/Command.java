/*
 * Maps command codes 1, 2 and 3 to constants. The static block builds an unmodifiable reverse map
 * once. fromValue returns the matching constant or throws IllegalCommandException with the code in
 * hex, so 4 gives "0x4".
 */
package com.velrevel.streamplayer.player.ytdl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum Command {
	CONNECT((byte) 1), BIND((byte) 2), UDP_ASSOCIATE((byte) 3);

	private final byte value;

	Command(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return this.value;
	}

	private static final Map<Byte, Command> commandsByValue;

	static {
		Map<Byte, Command> aMap = new HashMap<>();
		for (Command command : Command.values()) {
			aMap.put(command.getValue(), command);
		}

		commandsByValue = Collections.unmodifiableMap(aMap);
	}

	public static Command fromValue(Byte value) throws IllegalCommandException {
		Command command = commandsByValue.get(value);
		if (command == null) {
			throw new IllegalCommandException("Unknown command command: 0x" + Integer.toHexString(value));
		}

		return command;
	}
}
