package com.velrevel.library;

/**
* Wrapper class for accessing resources in the library.
*
*/
public final class R {
	public static final class string {
		/**
		 * Resource identifier for the name of your app as seen by the user.
		 */
		public static final int app_name = 0x7f0b009d;

	}
}
