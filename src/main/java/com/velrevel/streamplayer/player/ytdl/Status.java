/*
 * Nine reply codes, 0 through 8, each stored as a byte. getValue exposes the code, but there is no
 * lookup from a byte back to a constant.
 */
package com.velrevel.streamplayer.player.ytdl;

public enum Status {
	SUCCEEDED((byte) 0), GENERAL_SOCKS_SERVER_FAILURE((byte) 1), CONNECTION_NOT_ALLOWED_BY_RULESET((byte) 2), NETWORK_UNREACHABLE((byte) 3),
	HOST_UNREACHABLE((byte) 4), CONNECTION_REFUSED_BY_DESTINATION_HOST((byte) 5), TTL_EXPIRED((byte) 6),
	COMMAND_NOT_SUPPORTED((byte) 7), ADDRESS_TYPE_NOT_SUPPORTED((byte) 8);

	private final byte value;

	Status(byte value) {
		this.value = value;
	}
	public byte getValue() {
		return this.value;
	}
}
