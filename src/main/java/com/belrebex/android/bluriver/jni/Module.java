/*
 * Loads native libraries. The static block loads module and dra before hasNeon can run, and load()
 * then uses hasNeon's answer to pick either the neon or the plain builds of decoder and lily.
 */
package com.belrebex.android.bluriver.jni;

public class Module {

	public static native boolean hasNeon();	
	
	public static void load()
	{
		if(hasNeon())
		{
			System.loadLibrary("decoder-neon");
			System.loadLibrary("lily-neon");
		}
		else
		{
			System.loadLibrary("decoder");
			System.loadLibrary("lily");
		}
	}
	
	static {
		System.loadLibrary("module");
		System.loadLibrary("dra");
	}
}
