/*
 * Stand-in for the end of the app's process. The app ends its process with Runtime.exit or
 * System.exit, which would end the JVM that runs it under Robolectric; once installed, an exit
 * called from the app's code throws Exited instead, and every other exit goes through.
 */
package standin;

import java.security.Permission;

public class ExitTrap extends SecurityManager
{
	public static class Exited extends SecurityException
	{
		Exited(int status)
		{
			super("the app ended its process with status " + status);
		}
	}

	public static synchronized void install()
	{
		if (!(System.getSecurityManager() instanceof ExitTrap))
			System.setSecurityManager(new ExitTrap());
	}

	@Override
	public void checkExit(int status)
	{
		for (StackTraceElement frame : new Throwable().getStackTrace())
			if (frame.getClassName().startsWith("com.personal.zalia."))
				throw new Exited(status);
	}

	@Override
	public void checkPermission(Permission permission)
	{
	}
}
