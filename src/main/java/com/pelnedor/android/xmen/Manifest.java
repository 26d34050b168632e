/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package com.pelnedor.android.xmen;

/** Manifest stub.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.pelnedor.android.xmen.permission.C2D_MESSAGE";
	}
}
