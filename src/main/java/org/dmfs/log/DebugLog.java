/*
 * Sends messages to the Android log and, optionally, to a timestamped file under the app's files
 * folder, each target with its own minimum level. File output needs openLogFile, which clears the
 * flag, then enableFileLogging and a low enough file level. File writes and opening or closing
 * share the class lock, so a line is never written to a closed writer.
 */
package org.dmfs.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.util.Log;


/**
 * Level-filtered logging onto {@link Log}, with an optional log file. Levels are those of {@link Log}; a level above {@link Log#ASSERT} turns a target
 * off.
 */
public final class DebugLog
{
	private static int logLevel = Log.VERBOSE;
	/**
	 * One above the highest Log level, so no message reaches the file until setFileLogLevel lowers
	 * it.
	 */
	private static int fileLogLevel = Log.ASSERT + 1;
	private static boolean fileLogging = false;
	private static PrintWriter logFile;


	private DebugLog()
	{
	}


	public static void setLogLevel(int level)
	{
		logLevel = level;
	}


	public static void setFileLogLevel(int level)
	{
		fileLogLevel = level;
	}


	/**
	 * Keeps at most the given number of log files in the log folder, deleting the oldest.
	 */
	public static void setLogFileCount(Context context, int count)
	{
		File[] files = logDir(context).listFiles();
		// Nothing is deleted when the folder is missing or holds no more than count files.
		if (files == null || files.length <= count)
		{
			return;
		}
		// Files sort by path, and the yyyyMMdd-HHmmss prefix puts the oldest first; for example 5
		// files with count 3 delete the first 2.
		Arrays.sort(files);
		for (int i = 0; i < files.length - count; ++i)
		{
			files[i].delete();
		}
	}


	public static synchronized void openLogFile(Context context, String name) throws IOException
	{
		// Closing first also sets fileLogging to false, so enableFileLogging must be called after
		// this.
		closeLogFile();
		File dir = logDir(context);
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("can't create " + dir);
		}
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		// Autoflush is on, so each println reaches the file at once.
		logFile = new PrintWriter(new FileWriter(new File(dir, stamp + "-" + name + ".log")), true);
	}


	public static void enableFileLogging()
	{
		fileLogging = true;
	}


	public static synchronized void closeLogFile() throws IOException
	{
		fileLogging = false;
		if (logFile != null)
		{
			logFile.close();
			logFile = null;
		}
	}


	public static void log(String tag, String message)
	{
		debug(tag, message);
	}


	public static void verbose(String tag, String message)
	{
		print(Log.VERBOSE, tag, message, null);
	}


	public static void debug(String tag, String message)
	{
		print(Log.DEBUG, tag, message, null);
	}


	public static void debug(String tag, String message, Throwable error)
	{
		print(Log.DEBUG, tag, message, error);
	}


	public static void info(String tag, String message)
	{
		print(Log.INFO, tag, message, null);
	}


	public static void warn(String tag, String message)
	{
		print(Log.WARN, tag, message, null);
	}


	public static void warn(String tag, String message, Throwable error)
	{
		print(Log.WARN, tag, message, error);
	}


	public static void error(String tag, String message)
	{
		print(Log.ERROR, tag, message, null);
	}


	public static void error(String tag, String message, Throwable error)
	{
		print(Log.ERROR, tag, message, error);
	}


	private static void print(int level, String tag, String message, Throwable error)
	{
		if (level >= logLevel)
		{
			// The stack trace is appended to the message, so Log gets a single entry.
			Log.println(level, tag, error == null ? message : message + '\n' + Log.getStackTraceString(error));
		}
		if (fileLogging && level >= fileLogLevel)
		{
			synchronized (DebugLog.class)
			{
				if (logFile != null)
				{
					// Each file line holds the epoch millis, the numeric level (6 for ERROR), the
					// tag and the message, with any stack trace on the lines that follow.
					logFile.println(System.currentTimeMillis() + " " + level + " " + tag + ": " + message);
					if (error != null)
					{
						error.printStackTrace(logFile);
					}
				}
			}
		}
	}


	private static File logDir(Context context)
	{
		return new File(context.getFilesDir(), "logs");
	}
}
