package com.personal.zalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.companyname.AM2RWrapper.RunnerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import standin.ExitTrap;
import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
	static final File ZIP = new File(System.getProperty("standin.zip"));
	Activity app;

	@Before
	public void setUp()
	{
		ExitTrap.install();
		MediaStoreProvider.install();
		ReflectionHelpers.setStaticField(ZKick.class, "count", 0);
	}

	static void idleWhile(ZSetup setup) throws Exception
	{
		do
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (setup.busy);
	}

	ZSetup launchToSetup()
	{
		try
		{
			Robolectric.buildActivity(RunnerActivity.class).setup();
			fail("the gate lets the runner go on without data");
		}
		catch (ExitTrap.Exited ended) { }
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ZSetup.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ZSetup.class, next).setup().get();
	}

	ZSetup pick(Uri uri) throws Exception
	{
		ZSetup setup = launchToSetup();
		setup.pick.performClick();
		Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
		idleWhile(setup);
		return setup;
	}

	// flags of each SOND record of game.droid
	static int[] flags(byte[] game)
	{
		ByteBuffer b = ByteBuffer.wrap(game).order(ByteOrder.LITTLE_ENDIAN);
		int pos = 8;
		while (b.getInt(pos) != 0x444E4F53)
			pos += 8 + b.getInt(pos + 4);
		int[] flags = new int[b.getInt(pos + 8)];
		for (int i = 0; i < flags.length; i++)
			flags[i] = b.getInt(b.getInt(pos + 12 + i * 4) + 4);
		return flags;
	}

	static byte[] entry(File zip, String name) throws Exception
	{
		try (ZipFile z = new ZipFile(zip))
		{
			return z.getInputStream(z.getEntry(name)).readAllBytes();
		}
	}

	@Test
	public void installFromLauncherConvertsMusicAndStamps() throws Exception
	{
		ZSetup setup = pick(Uri.fromFile(ZIP));
		assertTrue(setup.status.text, setup.status.text.startsWith("INSTALL COMPLETE"));
		assertTrue(ZData.ready(setup));
		assertTrue(ZData.kept(setup).exists());
		byte[] game = entry(ZData.zip(setup), "assets/game.droid");
		// the long WAV and the Ogg track of group 1 become Ogg; the tiny WAV and group 0 stay
		assertArrayEquals(new int[] {0x66, 0x65, 0x66, 0x65}, flags(game));
		assertTrue(new String(game, "ISO-8859-1").contains("ZALiA 1.7.12 for Android"));
		byte[] music = entry(ZData.zip(setup), "assets/audiogroup1.dat");
		assertTrue(new String(music, "ISO-8859-1").contains("OggS\0\2"));
		assertTrue(music.length < entry(ZIP, "ZALiA_1.7.12/audiogroup1.dat").length);
		// the runner now goes on with game.zip
		RunnerActivity runner = Robolectric.buildActivity(RunnerActivity.class).setup().get();
		assertSame(runner, RunnerActivity.CurrentActivity);
	}

	@Test
	public void wrongZipShowsTheErrorAndCancelChangesNothing() throws Exception
	{
		byte[] bytes = entry(ZIP, "ZALiA_1.7.12/data.win");
		File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.zip");
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(broken)))
		{
			out.putNextEntry(new java.util.zip.ZipEntry("Game/data.win"));
			out.write(bytes, 0, 100);
			out.closeEntry();
		}
		ZSetup setup = pick(Uri.fromFile(broken));
		assertTrue(setup.status.text, setup.status.text.startsWith("THIS IS NOT ZALIA 1.7.12 FOR WINDOWS"));
		assertFalse(ZData.zip(setup).exists());
		String before = setup.status.text;
		setup.pick.performClick();
		shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idleWhile(setup);
		assertEquals(before, setup.status.text);
	}

	@Test
	public void updateRunsAtOnceWhenTheStampIsOld() throws Exception
	{
		ZSetup setup = pick(Uri.fromFile(ZIP));
		Files.write(ZData.verFile(setup).toPath(), "old".getBytes("UTF-8"));
		assertFalse(ZData.ready(setup));
		ZSetup again = Robolectric.buildActivity(ZSetup.class).setup().get();
		idleWhile(again);
		assertTrue(again.status.text.startsWith("INSTALL COMPLETE"));
		assertEquals(ZData.wantVersion(again), ZData.haveVersion(again));
		// a saved game code that does not match is refused
		Files.write(ZData.kept(setup).toPath(), new byte[] {1, 2, 3});
		try
		{
			ZBuild.update(ZData.zip(setup), ZData.kept(setup), patch(), ZData.zip(setup), null, quiet());
			fail();
		}
		catch (ZBuild.UserError e)
		{
			assertTrue(e.getMessage().startsWith("The saved game files do not match"));
		}
	}

	@Test
	public void installerExtras() throws Exception
	{
		ZSetup setup = launchToSetup();
		setup.link.performClick();
		assertEquals(Uri.parse(ZSetup.ITCH), shadowOf(setup).getNextStartedActivity().getData());
		setup.busy = true;
		setup.onBackPressed();
		assertFalse(setup.isFinishing());
		setup.busy = false;
		setup.exit.performClick();
		assertTrue(setup.isFinishing());
	}

	@Test
	public void commandLineBuildDropsWindowsFilesAndUpdates() throws Exception
	{
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.zip");
		String patch = System.getProperty("standin.patch");
		ZBuild.main(new String[] {ZIP.getPath(), patch, out.getPath()});
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(out)) { z.stream().forEach(e -> names.add(e.getName())); }
		assertEquals(List.of("assets/audiogroup1.dat", "assets/audiogroup2.dat", "assets/other/credits.txt",
				"assets/rm_tile_data/rm_001.dat", "assets/game.droid"), names);
		ZBuild.main(new String[] {ZIP.getPath(), patch, out.getPath(), "update"});
		assertTrue(new String(entry(out, "assets/game.droid"), "ISO-8859-1").contains("for Android"));
	}

	@Test
	public void gamepadReachesTheEngine() throws Exception
	{
		ShadowLog.clear();
		ZSetup setup = pick(Uri.fromFile(ZIP));
		RunnerActivity runner = Robolectric.buildActivity(RunnerActivity.class).setup().get();
		android.hardware.input.InputManager im = runner.getSystemService(android.hardware.input.InputManager.class);
		InputDevice pad = org.robolectric.shadows.InputDeviceBuilder.newBuilder().setId(7).setName("Pad")
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
				.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
				.addMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
		shadowOf(im).addInputDevice(pad);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		long t = SystemClock.uptimeMillis();
		for (int key : new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_SELECT})
			assertTrue(runner.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, key, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD)));
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords()};
		pc[0].setAxisValue(MotionEvent.AXIS_X, 0.7f);
		assertTrue(runner.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, pp, pc, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0)));
		pc[0].setAxisValue(MotionEvent.AXIS_X, 0f);
		pc[0].setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
		assertTrue(runner.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, pp, pc, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0)));
		shadowOf(im).removeInputDevice(7);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RunnerJNILib"))
			calls.add(item.msg);
		assertTrue(calls.toString(), calls.containsAll(List.of("onGPDeviceAdded 7 Pad Pad_7 0 0 0 1 1",
				"onGPKeyDown 7 96", "KeyEvent 0 43 79 1281", "onGPKeyDown 7 102", "onGPKeyDown 7 0",
				"KeyEvent 0 100 0 1281", "onGPKeyDown 7 4", "onGPNativeAxis 7 0 0.7", "onGPNativeHat 7 0 1.0 0.0",
				"onGPNativeAxis 7 0 0.0", "onGPNativeHat 7 0 0.0 1.0", "onGPDeviceRemoved 7")));
	}

	@Test
	public void screenshotIsExportedAndQuitEndsTheTask() throws Exception
	{
		pick(Uri.fromFile(ZIP));
		RunnerActivity runner = Robolectric.buildActivity(RunnerActivity.class).setup().get();
		File shot = new File(runner.getFilesDir(), "ZALiA_shot_1.png");
		Files.write(shot.toPath(), new byte[] {1, 2, 3});
		File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Zelda II Enhanced/ZALiA_shot_1.png");
		for (int i = 0; i < 100 && shot.exists(); i++)
			Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath()));
		assertEquals("Screenshot saved to Pictures/Zelda II Enhanced", ShadowToast.getTextOfLatestToast());
		Files.write(new File(runner.getFilesDir(), ZShot.QUIT).toPath(), new byte[] {1});
		Thread.sleep(600);
		try
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			fail("quit did not end the process");
		}
		catch (ExitTrap.Exited ended) { }
		assertTrue(runner.isFinishing());
		ZShot.watchers.forEach(w -> w.stopWatching());
		ZShot.watchers.clear();
	}

	@Test
	public void zkickStartsOverTheRunnerOnTheFortiethFrame() throws Exception
	{
		pick(Uri.fromFile(ZIP));
		RunnerActivity runner = Robolectric.buildActivity(RunnerActivity.class).setup().get();
		while (shadowOf(runner).getNextStartedActivity() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16 * 38));
		assertNull(shadowOf(runner).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16 * 3));
		Intent kick = shadowOf(runner).getNextStartedActivity();
		assertEquals(ZKick.class.getName(), kick.getComponent().getClassName());
		ActivityController<ZKick> c = Robolectric.buildActivity(ZKick.class, kick).setup();
		assertTrue(c.get().isFinishing());
	}

	// ---- rules the jobs rest on ----

	static byte[] patch() throws Exception
	{
		return Files.readAllBytes(new File(System.getProperty("standin.patch")).toPath());
	}

	static ZBuild.Log quiet()
	{
		return new ZBuild.Log() { public void log(String s) { } public void progress(int p) { } };
	}

	@Test
	public void relativeKeepsGameFilesOnly()
	{
		assertEquals("data.win", ZBuild.relative("Game\\data.win"));
		assertNull(ZBuild.relative("Game/data.win.bak"));
		assertEquals("other/a.png", ZBuild.relative("x/Game/other/a.png"));
		assertNull(ZBuild.relative("Game/other/tool.EXE"));
		assertNull(ZBuild.relative("Game/options.ini"));
	}

	@Test
	public void badPatchAndDiffAreRefused() throws Exception
	{
		try { ZBuild.readPatch(new byte[] {1, 2, 3, 4, 0, 0}); fail(); }
		catch (java.io.IOException e) { assertEquals("bad patch file", e.getMessage()); }
		ZBuild.Patch p = ZBuild.readPatch(patch());
		try { ZBuild.applyDiff(new byte[16], 0, 8, p.zdiff); fail(); }
		catch (java.io.IOException e) { assertEquals("diff does not fit", e.getMessage()); }
	}

	@Test
	public void wrongMusicFileIsRefused() throws Exception
	{
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "m.zip");
		File bad = new File(out.getParent(), "bad.zip");
		try (ZipFile in = new ZipFile(ZIP);
			 java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(bad)))
		{
			for (java.util.zip.ZipEntry e : java.util.Collections.list(in.entries()))
			{
				byte[] data = in.getInputStream(e).readAllBytes();
				if (e.getName().endsWith("audiogroup1.dat")) data[data.length - 1]++;
				z.putNextEntry(new java.util.zip.ZipEntry(e.getName()));
				z.write(data);
			}
		}
		try { ZBuild.build(new java.io.FileInputStream(bad), patch(), out, null, null, quiet()); fail(); }
		catch (ZBuild.UserError e) { assertTrue(e.getMessage().startsWith("The music file")); }
		assertFalse(out.exists());
		assertFalse(new File(out.getPath() + ".tmp").exists());
	}

	@Test
	public void markOggFlipsOnlyGroupOneLowBitsOne() throws Exception
	{
		byte[] game = entry(ZIP, "ZALiA_1.7.12/data.win");
		ZAudio.markOgg(game, new boolean[] {true, false, true});
		assertArrayEquals(new int[] {0x66, 0x65, 0x66, 0x65}, flags(game));
		ZAudio.markOgg(game, new boolean[] {true, true, true});
		assertArrayEquals(new int[] {0x66, 0x66, 0x66, 0x65}, flags(game));
	}

	@Test
	public void readyNeedsTheMatchingVersion() throws Exception
	{
		Activity a = Robolectric.buildActivity(Activity.class).get();
		Files.write(ZData.zip(a).toPath(), new byte[] {1});
		Files.write(ZData.verFile(a).toPath(), "Z2E Plus 0.9".getBytes("UTF-8"));
		assertFalse(ZData.ready(a));
		Files.write(ZData.verFile(a).toPath(), ZData.wantVersion(a).getBytes("UTF-8"));
		assertTrue(ZData.ready(a));
	}

	@Test
	public void padThresholdsAndExtras()
	{
		ZPad.axis(1, MotionEvent.AXIS_X, 0f); // ZPad's state is shared by all tests
		ZPad.hat(1, 0, 0f, 0f);
		ShadowLog.clear();
		ZPad.axis(1, MotionEvent.AXIS_X, 0.6f);
		ZPad.axis(1, MotionEvent.AXIS_X, -0.61f);
		ZPad.keyUp(1, KeyEvent.KEYCODE_BUTTON_L1);
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RunnerJNILib"))
			calls.add(item.msg);
		assertEquals(List.of("onGPNativeAxis 1 0 0.6", "onGPNativeAxis 1 0 -0.61", "onGPNativeHat 1 0 -1.0 0.0",
				"KeyEvent 1 43 79 1281", "onGPKeyUp 1 102"), calls);
	}

	@Test
	public void shotNamesAreCaseSensitive()
	{
		assertTrue(ZShot.isShot("ZALiA_shot_1.png"));
		assertFalse(ZShot.isShot("ZALiA_shot_1.PNG"));
		assertFalse(ZShot.isShot("shot_1.png"));
	}
}
