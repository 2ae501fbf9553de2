/*
 * Holds the app's C2D_MESSAGE permission name as a constant that code can reference.
 */
package com.callevex.android;

public final class Manifest {
	public static final class permission {
		/**
		 * The permission to be set for C2D_MESSAGE
		 */
		public static final java.lang.String C2D_MESSAGE="com.callevex.android.permission.C2D_MESSAGE";
	}
}
