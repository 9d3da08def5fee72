/*
 * Holds a compile-time flag, DEMO, set to false here.
 */
package com.garbenia.carcosts;

public class Version {
	public static final boolean DEMO = false;
}
