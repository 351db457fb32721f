/*
 * Loads the native system library on first use and exposes its exec and getABI calls; the class
 * name hides java.lang.System here, hence the full name in loadLibrary.
 */
package com.garvaza.myiphide;

public class System {
	static {
        java.lang.System.loadLibrary("system");
    }
	public static native void exec(String cmd);
	public static native String getABI();
}
