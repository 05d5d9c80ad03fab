/*
 * Stand-in for the game engine's native bridge, which belongs to the engine and is not part of
 * this project. It has only the members that ZPad calls, and logs each call with its arguments
 * under the tag RunnerJNILib, so that a run can see what reached the engine.
 */
package com.yoyogames.runner;

import android.util.Log;

public class RunnerJNILib
{
	static final String TAG = "RunnerJNILib";

	public static void KeyEvent(int action, int keyCode, int unicode, int source)
	{
		Log.i(TAG, "KeyEvent " + action + " " + keyCode + " " + unicode + " " + source);
	}

	public static void onGPKeyDown(int dev, int button)
	{
		Log.i(TAG, "onGPKeyDown " + dev + " " + button);
	}

	public static void onGPKeyUp(int dev, int button)
	{
		Log.i(TAG, "onGPKeyUp " + dev + " " + button);
	}

	public static void onGPNativeAxis(int dev, int axis, float value)
	{
		Log.i(TAG, "onGPNativeAxis " + dev + " " + axis + " " + value);
	}

	public static void onGPNativeHat(int dev, int hat, float x, float y)
	{
		Log.i(TAG, "onGPNativeHat " + dev + " " + hat + " " + x + " " + y);
	}

	public static void onGPDeviceAdded(int dev, String name, String descriptor, int vendorId,
			int productId, int buttonMask, int axes, int hats)
	{
		Log.i(TAG, "onGPDeviceAdded " + dev + " " + name + " " + descriptor + " " + vendorId + " "
				+ productId + " " + buttonMask + " " + axes + " " + hats);
	}

	public static void onGPDeviceRemoved(int dev)
	{
		Log.i(TAG, "onGPDeviceRemoved " + dev);
	}
}
