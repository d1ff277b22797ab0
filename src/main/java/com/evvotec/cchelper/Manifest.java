/*
 * Exposes one public string constant, nested under a permission holder class, for other code to
 * reference.
 */
package com.evvotec.cchelper;

public final class Manifest {
	public static final class permission {
		/*
		* ccHelper unique permission name
		*/
		public static final java.lang.String READ_PROVIDER="com.zalnolio.cchelper.app.permission.READ_PROVIDER";
	}
}
