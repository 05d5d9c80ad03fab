/*
 * Copies PNG screenshots that appear in the app's internal or external files folder into the
 * shared Pictures collection through MediaStore, then deletes the source and shows a toast with
 * the result. A quit marker file appearing in a watched folder closes the task and ends the
 * process. start must run first, because it stores the activity that export and quit use.
 */
package com.personal.zalia;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ZShot
{
	/**
	 * Keeps each observer referenced so that it goes on receiving events.
	 */
	static final ArrayList<FileObserver> watchers=new ArrayList<>();
	static final String PREFIX="ZALiA_shot_";
	static final String QUIT="ZALiA_quit.txt";
	static Activity act;

	public static void start(Activity act)
	{
		try
		{
			ZShot.act=act;
			watch(act.getFilesDir());
			watch(act.getExternalFilesDir(null));
		}
		catch (Throwable t) {}
	}

	static void watch(File dir)
	{
		if (dir==null)
			return;

		// Files already present are handled once before watching begins; a leftover quit marker is
		// only deleted here, so it cannot close the app at launch.
		String[] files=dir.list();

		if (files!=null)
			for (String file: files)
			{
				if (isShot(file))
					export(new File(dir,file));

				if (QUIT.equals(file))
					new File(dir,file).delete();
			}

		// CLOSE_WRITE fires when a file written in place is closed, and MOVED_TO fires when a file
		// is renamed into the folder.
		final FileObserver watcher=new FileObserver(dir.getPath(),FileObserver.CLOSE_WRITE|FileObserver.MOVED_TO)
		{
			@Override
			public void onEvent(int event,String file)
			{
				if (isShot(file))
					export(new File(dir,file));

				if (QUIT.equals(file))
					quit(new File(dir,file));
			}
		};

		watcher.startWatching();
		watchers.add(watcher);
	}

	static void quit(File quit)
	{
		try
		{
			quit.delete();
		}
		catch (Throwable t) {}

		try
		{
			act.runOnUiThread(new Runnable() { public void run()
			{
				try
				{
					act.finishAndRemoveTask();
				}
				catch (Throwable t) {}

				// The exit waits 400 ms after the task is finished.
				new Handler().postDelayed(new Runnable() { public void run()
				{
					System.exit(0);
				}},400);
			}});
		}
		catch (Throwable thr)
		{
			System.exit(0);
		}
	}

	static boolean isShot(String file)
	{
		// The check is case-sensitive: "ZALiA_shot_1.png" matches, but "ZALiA_shot_1.PNG" does
		// not.
		return file!=null && file.startsWith(PREFIX) && file.endsWith(".png");
	}

	/**
	 * Synchronized, so events from the two observers never export at the same time.
	 */
	synchronized static void export(File file)
	{
		String msg;
		try
		{
			if (!file.exists() || file.length()==0)
				return;

			msg="Screenshot could not be saved to Pictures";

			// Below Android 10 nothing is copied, the file stays in place, and the failure message
			// is shown.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
			{
				ContentResolver cr=act.getContentResolver();
				ContentValues values=new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME,file.getName());
				values.put(MediaStore.MediaColumns.MIME_TYPE,"image/png");
				values.put(MediaStore.MediaColumns.RELATIVE_PATH,"Pictures/Zelda II Enhanced");
				Uri uri=cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);

				if (uri!=null)
				{
					InputStream in=null;
					OutputStream out=null;
					boolean copied=false;

					try
					{
						in=new FileInputStream(file);
						out=cr.openOutputStream(uri);
						byte[] buf=new byte[65536];
						int n;

						while ((n=in.read(buf))>0)
							out.write(buf,0,n);

						out.close();
						copied=true;
					}
					finally
					{
						// A failed copy closes the output and removes the unfinished entry from the gallery.
						if (!copied)
						{
							if (out!=null) try {out.close();} catch (Throwable t) {}
							cr.delete(uri,null,null);
						}
						if (in!=null) in.close();
					}

					// The source is deleted only after the whole copy succeeds.
					file.delete();
					msg="Screenshot saved to Pictures/Zelda II Enhanced";
				}
			}
		}
		catch (Throwable t) {msg="Screenshot could not be saved to Pictures";}

		try
		{
			final String msg1=msg;
			act.runOnUiThread(new Runnable() { public void run()
			{
				try {Toast.makeText(act,msg1,Toast.LENGTH_SHORT).show();} catch (Throwable t) {}
			}});
		}
		catch (Throwable t) {}
	}
}
