package org.jivesoftware.smack;

import android.content.Context;

/**
 * Stand-in for aSmack's SmackAndroid, the Android set-up of Smack, which the Maven Smack 4.0.7
 * jars do not carry. On this JVM its one real task is the debugger: with debugging on, Smack
 * otherwise picks its Swing debugger, which cannot start headless; this chooses Smack's console
 * debugger unless another one is named.
 */
public final class SmackAndroid {

	private static SmackAndroid instance;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		if (System.getProperty("smack.debuggerClass") == null)
			System.setProperty("smack.debuggerClass",
					"org.jivesoftware.smack.debugger.ConsoleDebugger");
		if (instance == null)
			instance = new SmackAndroid();
		return instance;
	}
}
