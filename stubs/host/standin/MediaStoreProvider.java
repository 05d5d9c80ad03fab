/*
 * Stand-in for the system's media store under the authority "media", which Robolectric leaves out.
 * Each inserted item is kept as a real file named by its RELATIVE_PATH and DISPLAY_NAME under the
 * external storage folder, and opening the returned uri for writing opens that file.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

public class MediaStoreProvider extends ContentProvider
{
	final ArrayList<File> items = new ArrayList<>();

	// registers the media store for the app under test
	public static void install()
	{
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values)
	{
		File folder = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		File file = new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		try
		{
			folder.mkdirs();
			if (!file.createNewFile())
				return null;
		}
		catch (IOException e)
		{
			return null;
		}
		items.add(file);
		Uri item = ContentUris.withAppendedId(uri, items.size());
		// Robolectric's resolver opens output streams only through suppliers registered for a uri
		Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
			try
			{
				return new FileOutputStream(file);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		});
		return item;
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		int id = (int) ContentUris.parseId(uri);
		if (id < 1 || id > items.size())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(items.get(id - 1), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
	{
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args)
	{
		int id = (int) ContentUris.parseId(uri);
		return id >= 1 && id <= items.size() && items.get(id - 1).delete() ? 1 : 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return 0;
	}
}
