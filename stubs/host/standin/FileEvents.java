/*
 * Stand-in for the file events that Android's FileObserver reports and Robolectric's leaves out
 * (it knows only CREATE, MODIFY and DELETE). Registered for Robolectric in robolectric.properties,
 * it watches the observer's folders with the JDK's WatchService and, once a file has been quiet
 * for a moment, reports a file written in a watched folder as CLOSE_WRITE and one that appeared
 * there whole (renamed in) as MOVED_TO, when the observer's mask asks for it.
 */
package standin;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Implements(FileObserver.class)
public class FileEvents
{
	static final int QUIET = 150; // milliseconds without events before a file counts as done

	@RealObject FileObserver real;
	List<File> files;
	int mask;
	WatchService service;

	@Implementation
	protected void __constructor__(String path, int mask)
	{
		__constructor__(Collections.singletonList(new File(path)), mask);
	}

	@Implementation
	protected void __constructor__(List<File> files, int mask)
	{
		this.files = files;
		this.mask = mask;
	}

	@Implementation
	protected synchronized void startWatching() throws Exception
	{
		if (service != null)
			return;
		final WatchService watch = FileSystems.getDefault().newWatchService();
		for (File file : files)
			file.toPath().register(watch, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
		service = watch;
		Thread thread = new Thread(new Runnable() { public void run() { watch(watch); }}, "FileEvents");
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected synchronized void stopWatching() throws Exception
	{
		if (service != null)
			service.close();
		service = null;
	}

	void watch(WatchService watch)
	{
		// name -> event to report once the file is quiet
		Map<String, Integer> pending = new LinkedHashMap<>();
		try
		{
			while (true)
			{
				WatchKey key = watch.poll(QUIET, TimeUnit.MILLISECONDS);
				if (key == null)
				{
					for (Map.Entry<String, Integer> done : pending.entrySet())
						if ((done.getValue() & mask) != 0)
							real.onEvent(done.getValue(), done.getKey());
					pending.clear();
					continue;
				}
				for (WatchEvent<?> event : key.pollEvents())
				{
					if (event.kind() == StandardWatchEventKinds.OVERFLOW)
						continue;
					String name = event.context().toString();
					// a file that is written is created and then modified; one moved in is only created
					int kind = event.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FileObserver.MOVED_TO : FileObserver.CLOSE_WRITE;
					pending.merge(name, kind, (was, now) -> FileObserver.CLOSE_WRITE);
				}
				key.reset();
			}
		}
		catch (Exception closed)
		{
			// stopWatching closed the service
		}
	}
}
