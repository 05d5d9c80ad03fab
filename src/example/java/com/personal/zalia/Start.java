/*
 * The start: runs the app under Robolectric, which stands in for Android, on a Windows zip of the
 * game, doing only the host's part. It launches the manifest's launcher activity; when the app ends
 * its process it starts the activity that was last started, as Android would in a new process;
 * it answers the installer's document picker with the zip, runs the main looper until the
 * installer's work ends, prints the installer's text, then closes it and relaunches the launcher
 * and prints what the runner shows.
 *
 * Run: mvn test -Dtest=Start -Dzip=<path of the Windows zip>
 */
package com.personal.zalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.ExitTrap;
import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		ExitTrap.install();
		MediaStoreProvider.install();
		File zip = new File(System.getProperty("zip"));

		ActivityController<? extends Activity> shown = launch(null);
		ZSetup setup = (ZSetup) shown.get();
		System.out.println("Installer: " + setup.status.text + "\n");
		setup.pick.performClick();
		Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
		System.out.println("Picked: " + zip + "\n");
		shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		do
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (setup.busy);
		System.out.println("Installer: " + setup.status.text + "\n");
		if (!ZData.ready(setup))
			return;

		setup.exit.performClick();
		try
		{
			shown.pause().stop().destroy();
		}
		catch (ExitTrap.Exited ended)
		{
			System.out.println("(" + ended.getMessage() + ")\n");
		}
		ViewGroup content = launch(null).get().findViewById(android.R.id.content);
		System.out.println("Runner: " + ((TextView) content.getChildAt(0)).getText());
	}

	// starts the activity of intent, or the launcher's; an activity that ends the process leads
	// to the one it started last
	static ActivityController<? extends Activity> launch(Intent intent) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		if (intent == null)
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		try
		{
			return Robolectric.buildActivity(type, intent).setup();
		}
		catch (ExitTrap.Exited ended)
		{
			System.out.println("(" + ended.getMessage() + ")\n");
			return launch(shadowOf(app).getNextStartedActivity());
		}
	}
}
