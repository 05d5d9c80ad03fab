/*
 * An empty descriptor counts as missing, so both null and empty strings fall through to the
 * inherited GetJoystickDescriptor.
 */
package com.personal.zalia;

import android.view.InputDevice;

// Prefers InputDevice.getDescriptor (API 16) and falls back to the API 12 logic.
public class GamepadHandler_API16 extends GamepadHandler_API12
{
	@Override
	public String GetJoystickDescriptor(InputDevice joystick)
	{
		String descriptor = joystick.getDescriptor();
		if (descriptor != null && !descriptor.isEmpty())
			return descriptor;

		return super.GetJoystickDescriptor(joystick);
	}
};
