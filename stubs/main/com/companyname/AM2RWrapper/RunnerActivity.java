/*
 * Stand-in for the game engine's runner activity, the app's launcher, which belongs to the engine
 * and is not part of this project. It does the runner's part that the app's hooks rely on: the
 * ZData gate, the data path from ZData.path, ZShot.start, the gamepad handler fed with key and
 * motion events, and a frame loop calling ZKick.tick and PollInputDevices. Instead of running the
 * game it shows which game data it would load.
 */
package com.companyname.AM2RWrapper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.personal.zalia.GamepadHandler_API16;
import com.personal.zalia.ZData;
import com.personal.zalia.ZKick;
import com.personal.zalia.ZShot;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RunnerActivity extends Activity
{
	public static Activity CurrentActivity;
	static final int FRAME = 16; // milliseconds

	GamepadHandler_API16 gamepad;
	final Handler frames = new Handler(Looper.getMainLooper());
	final Runnable frame = new Runnable()
	{
		public void run()
		{
			ZKick.tick();
			gamepad.PollInputDevices();
			frames.postDelayed(this, FRAME);
		}
	};

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		ZData.gate(this);
		CurrentActivity = this;
		// the engine's own data is the game.droid inside the APK
		String path = ZData.path(this, getPackageCodePath());
		TextView screen = new TextView(this);
		screen.setText("Game data: " + path + "\n" + describe(path));
		setContentView(screen);
		ZShot.start(this);
		gamepad = new GamepadHandler_API16();
		frames.post(frame);
	}

	static String describe(String path)
	{
		try (ZipFile zip = new ZipFile(path))
		{
			ZipEntry game = zip.getEntry("assets/game.droid");
			return game == null ? "no assets/game.droid in it" : "assets/game.droid: " + game.getSize() + " bytes";
		}
		catch (Exception e)
		{
			return "not readable: " + e;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return gamepad.HandleKeyEvent(event.getKeyCode(), event) || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		return gamepad.HandleMotionEvent(event) || super.dispatchGenericMotionEvent(event);
	}

	@Override
	protected void onDestroy()
	{
		frames.removeCallbacks(frame);
		if (CurrentActivity == this)
			CurrentActivity = null;
		super.onDestroy();
	}
}
