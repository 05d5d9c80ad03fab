/*
 * Every hook returns false, leaving key and motion events unhandled, and device polling does
 * nothing.
 */
package com.personal.zalia;

import android.view.KeyEvent;
import android.view.MotionEvent;

// Base gamepad handler: consumes no input events.

class GamepadHandler
{
	public boolean HandleKeyEvent(int keyCode, KeyEvent event) { return false; }

	public boolean HandleMotionEvent(MotionEvent event) { return false; }

	public void PollInputDevices() { }
};
