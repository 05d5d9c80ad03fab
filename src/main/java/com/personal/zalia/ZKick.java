/*
 * Counts tick calls and, on exactly the 40th, starts this activity without animation when a game
 * activity exists; onResume finishes it at once and suppresses the exit transition.
 */
package com.personal.zalia;

import android.app.Activity;
import android.content.Intent;

import com.companyname.AM2RWrapper.RunnerActivity;

// On the 40th tick, briefly starts this empty Activity on top of the running
// game without animation; it finishes itself as soon as it is resumed.
public class ZKick extends Activity
{
	private static int count;

	public static void tick()
	{
		// After firing, count settles at 41 and every later call returns here.
		if (count > 40)
			return;
		count = count + 1;
		if (count != 40) // fires only once
			return;
		Activity current = RunnerActivity.CurrentActivity;
		if (current == null)
			return;
		Intent intent = new Intent(current, ZKick.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		current.startActivity(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		finish();
		overridePendingTransition(0, 0);
	}
}
