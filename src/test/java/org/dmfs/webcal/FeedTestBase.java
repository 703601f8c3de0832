/*
 * Gives each test a fresh temporary copy of stubs/feeds, served by StandInServer. startServer
 * copies the tree and starts the server before each test, and stopServer stops it afterwards.
 * writeFeed and readFeed change and read the copy, so edits never reach stubs/feeds.
 */
package org.dmfs.webcal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.dmfs.stubs.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;


/**
 * Serves a copy of stubs/feeds through the stand-in server, so a test can change a feed.
 */
public abstract class FeedTestBase
{
	protected final Context context = RuntimeEnvironment.getApplication();
	protected File feeds;
	protected StandInServer server;


	@Before
	public void startServer() throws IOException
	{
		feeds = Files.createTempDirectory("feeds").toFile();
		copy(new File("stubs/feeds"), feeds);
		server = new StandInServer(feeds);
	}


	@After
	public void stopServer()
	{
		server.stop();
	}


	/**
	 * Copies the tree depth-first, creating each directory before filling it and overwriting any
	 * existing files.
	 */
	private static void copy(File from, File to) throws IOException
	{
		for (File file : from.listFiles())
		{
			File target = new File(to, file.getName());
			if (file.isDirectory())
			{
				target.mkdirs();
				copy(file, target);
			}
			else
			{
				Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}


	protected void writeFeed(String name, String content) throws IOException
	{
		// Stores the text with CRLF line ends, so the content passed in should use LF only;
		// readFeed returns the bytes as stored.
		Files.write(new File(feeds, name).toPath(), content.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
	}


	protected String readFeed(String name) throws IOException
	{
		return new String(Files.readAllBytes(new File(feeds, name).toPath()), StandardCharsets.UTF_8);
	}
}
