/*
 * Decides where game data comes from. ready accepts bundled assets, or game.zip plus a game.ver
 * whose text equals the version string in z2e/patch.bin. gate relaunches into ZSetup and exits
 * when the data isn't ready, and path redirects loading to game.zip.
 */
package com.personal.zalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

// Locates the game data: either game.droid in the APK's assets, or a game.zip
// in the app's files directory whose version matches the one wanted.
public class ZData
{
	public static File zip(Context context)
	{
		return new File(context.getFilesDir(), "game.zip");
	}

	public static File kept(Context context)
	{
		return new File(context.getFilesDir(), "official.win");
	}

	public static File verFile(Context context)
	{
		return new File(context.getFilesDir(), "game.ver");
	}

	// whether the game data ships inside the APK's assets
	public static boolean inApk(Context context)
	{
		try
		{
			context.getAssets().open("game.droid").close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// the version stored in the bundled patch, or "?" when it can't be read
	public static String wantVersion(Context context)
	{
		try
		{
			DataInputStream in = new DataInputStream(context.getAssets().open("z2e/patch.bin"));
			try
			{
				// Skips a 4-byte prefix; readUTF then reads a 2-byte length followed by modified
				// UTF-8 text.
				in.readFully(new byte[4]);
				return in.readUTF();
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return "?";
		}
	}

	public static String haveVersion(Context context)
	{
		try
		{
			File file = verFile(context);
			// The whole file is read as UTF-8 text; a missing file lands in the catch and yields
			// null.
			byte[] bytes = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try
			{
				in.readFully(bytes);
			}
			finally
			{
				in.close();
			}
			return new String(bytes, "UTF-8");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean ready(Context context)
	{
		// wantVersion never returns null, so a missing game.ver never matches; an unreadable patch
		// gives "?".
		return inApk(context)
				|| (zip(context).exists() && wantVersion(context).equals(haveVersion(context)));
	}

	// unless the game data is ready, start ZSetup in a fresh task and exit
	public static void gate(Activity activity)
	{
		try
		{
			if (ready(activity))
				return;
			Intent intent = new Intent(activity, ZSetup.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// If starting ZSetup throws, the error is logged and the caller carries on without the
			// process exiting.
			activity.startActivity(intent);
		}
		catch (Throwable e)
		{
			Log.e("yoyo", "ZData gate", e);
			return;
		}
		Runtime.getRuntime().exit(0);
	}

	// where the game loads its data from: game.zip when the data isn't in the
	// APK and the zip exists, otherwise the given path.
	public static String path(Context context, String original)
	{
		try
		{
			// Bundled assets take precedence; with neither assets nor a zip, the original path is
			// still returned.
			if (!inApk(context))
			{
				File zip = zip(context);
				if (zip.exists())
				{
					Log.e("yoyo", "ZData: (info) game data at " + zip.getAbsolutePath());
					return zip.getAbsolutePath();
				}
				Log.e("yoyo", "ZData: no game data yet");
			}
			return original;
		}
		catch (Throwable e)
		{
			Log.e("yoyo", "ZData", e);
			return original;
		}
	}
}
