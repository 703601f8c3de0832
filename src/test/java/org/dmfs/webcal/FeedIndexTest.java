/*
 * Checks the event index that ScanEngine builds from a feed. index scans a feed string with one
 * begin/end range descriptor per line ending, tags each range with a digest strategy and a UID
 * prefix strategy, and turns the finished ranges into a map from UID to digest. The tests use it
 * to show which edits change a digest, that names match in any case under a Turkish default
 * locale, and that a prefix is found even when it starts again inside a failed partial match. The
 * last test reads one event back from a file through RangeInputStream, using the ranges that index
 * left in the shared result field, so index must run first.
 */
package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dmfs.range.TagRange;
import org.dmfs.range.simple.SimpleTagRangeDescriptor;
import org.dmfs.range.stream.RangeInputStream;
import org.dmfs.scan.ScanEngine;
import org.dmfs.scan.ScanResult;
import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.scan.core.ScanValue;
import org.dmfs.scan.core.digest.DigestStrategy;
import org.dmfs.scan.core.prefix.PrefixStrategy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Indexes a feed as WebCalClient.scanFeed does: one range per VEVENT, keyed by UID, with a digest of its lines.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedIndexTest
{
	/**
	 * Two events: "one" carries DTSTAMP and SEQUENCE lines, which the first test changes while
	 * expecting an equal digest, and "two" has neither. Line ends are LF, and the tests swap them
	 * for CRLF where needed.
	 */
	private static final String FEED = "BEGIN:VCALENDAR\nVERSION:2.0\n" + "BEGIN:VEVENT\nUID:one\nDTSTAMP:20260101T000000Z\nSEQUENCE:1\nSUMMARY:First\nEND:VEVENT\n"
		+ "BEGIN:VEVENT\nUID:two\nSUMMARY:Second\nEND:VEVENT\n" + "END:VCALENDAR\n";

	/**
	 * Set in the constructor, which declares Exception. index tells digest tags from UID tags by
	 * comparing each ScanValue's strategy to these two instances by identity.
	 */
	private final ScanStrategy digest;
	private final ScanStrategy uid = new PrefixStrategy("UID:");
	/**
	 * Holds the scan result of the latest index call; readsTheRangesOfOneEventWithIntroAndOutro
	 * takes its byte ranges from here.
	 */
	private ScanResult result;


	public FeedIndexTest() throws Exception
	{
		digest = new DigestStrategy(new IgnoredPropertyFilter());
	}


	private Map<String, String> index(String feed) throws Exception
	{
		ScanEngine engine = new ScanEngine(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
		// There is one descriptor per line ending, so both LF and CRLF feeds yield ranges, and
		// each range carries a digest tag and a UID tag.
		for (String end : new String[] { "\n", "\r\n" })
		{
			engine.addStrategy(new SimpleTagRangeDescriptor("BEGIN:VEVENT" + end, "END:VEVENT" + end, engine, 10).addTag(digest).addTag(uid));
		}
		result = engine.build();
		Map<String, String> digests = new HashMap<String, String>();
		// A range whose tags lack a UID or a digest is keyed or valued by null.
		for (Object range : result.finished)
		{
			String key = null, value = null;
			for (Object tag : ((TagRange) range).getTags())
			{
				ScanValue scanValue = (ScanValue) tag;
				if (scanValue.getStrategy() == uid)
				{
					key = scanValue.toString();
				}
				else if (scanValue.getStrategy() == digest)
				{
					value = scanValue.toString();
				}
			}
			digests.put(key, value);
		}
		// Two ranges with the same UID, or two without one, collapse into one map entry and fail
		// this check.
		assertEquals(result.finished.size(), digests.size());
		return digests;
	}


	@Test
	public void indexesEachEventByUidWithADigestOfItsContent() throws Exception
	{
		// Every check runs once with LF and once with CRLF line endings.
		for (String lineEnd : new String[] { "\n", "\r\n" })
		{
			Map<String, String> digests = index(FEED.replace("\n", lineEnd));
			assertEquals(2, digests.size());

			// Changing only DTSTAMP and SEQUENCE must leave both digests equal, so the filter
			// given to DigestStrategy has to leave those properties out of the digest.
			Map<String, String> restamped = index(FEED.replace("DTSTAMP:20260101T000000Z", "DTSTAMP:20261212T101010Z").replace("SEQUENCE:1", "SEQUENCE:2")
				.replace("\n", lineEnd));
			assertEquals(digests, restamped);

			// Editing the SUMMARY of event one changes its digest only, because each range is
			// digested on its own.
			Map<String, String> edited = index(FEED.replace("SUMMARY:First", "SUMMARY:Changed").replace("\n", lineEnd));
			assertNotEquals(digests.get("one"), edited.get("one"));
			assertEquals(digests.get("two"), edited.get("two"));
		}

		// names match in any case, whatever the device's language
		Locale locale = Locale.getDefault();
		// Under the Turkish locale, a locale-dependent upper-casing turns i into a dotted capital
		// I, so "uid:" would not match "UID:". Equal key sets show that the match is not affected
		// by this.
		Locale.setDefault(new Locale("tr", "TR"));
		try
		{
			assertEquals(index(FEED).keySet(), index(FEED.replace("BEGIN:VEVENT", "begin:vevent").replace("UID:", "uid:")).keySet());
		}
		finally
		{
			Locale.setDefault(locale);
		}

		// a feed cut off right after a name has no event
		assertEquals(0, index("BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:").size());
	}


	@Test
	public void findsAPrefixThatStartsAgainInsideAPartialMatch() throws Exception
	{
		// In "X-AABAAABAAAC:" the first try matches AABAAA, then meets B where C is due. The real
		// match begins four characters into that try, so a scan that restarted after the mismatch
		// would miss it.
		ScanStrategy prefix = new PrefixStrategy("AABAAAC:");
		ScanEngine engine = new ScanEngine(new ByteArrayInputStream("BEGIN:VEVENT\nX-AABAAABAAAC:found\nEND:VEVENT\n".getBytes(StandardCharsets.UTF_8)));
		engine.addStrategy(new SimpleTagRangeDescriptor("BEGIN:VEVENT\n", "END:VEVENT\n", engine, 10).addTag(prefix));
		// The value is the text after the prefix, here "found", without the line end.
		assertEquals("found", String.valueOf(engine.build().valuesByStrategy.get(prefix)));
	}


	@Test
	public void readsTheRangesOfOneEventWithIntroAndOutro() throws Exception
	{
		// This fills result. The file below gets the same UTF-8 bytes, so the ranges' byte offsets
		// fit it.
		index(FEED);
		File file = File.createTempFile("feed", ".ics");
		Files.write(file.toPath(), FEED.getBytes(StandardCharsets.UTF_8));
		ScanValue two = null;
		// Finds the ScanValue key for UID two by its text.
		for (Object value : result.rangesByValue.keySet())
		{
			if ("two".equals(value.toString()))
			{
				two = (ScanValue) value;
			}
		}
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			// The stream yields the intro, then event two's bytes from the file, from its BEGIN
			// line through its END line, then the outro.
			RangeInputStream ranges = new RangeInputStream((List) result.rangesByValue.get(two), raf);
			ranges.setIntro("BEGIN:VCALENDAR\r\n".getBytes()).setOutro("END:VCALENDAR\r\n".getBytes());
			assertEquals("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\nUID:two\nSUMMARY:Second\nEND:VEVENT\nEND:VCALENDAR\r\n",
				new String(ranges.readAllBytes(), StandardCharsets.UTF_8));
		}

		// the file was cut inside the event since: its stream ends with what is left and the outro
		Files.write(file.toPath(), FEED.substring(0, FEED.indexOf("SUMMARY:Second")).getBytes(StandardCharsets.UTF_8));
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			RangeInputStream ranges = new RangeInputStream((List) result.rangesByValue.get(two), raf).setOutro("END:VCALENDAR\r\n".getBytes());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8];
			// Reads in 8-byte chunks for at most 100 rounds, so a stream that never reports its
			// end fails the assertion instead of hanging the test.
			for (int i = 0, read; i < 100 && (read = ranges.read(buffer)) != -1; ++i)
			{
				out.write(buffer, 0, read);
			}
			// No intro is set here, so the output starts with the event's own first line.
			assertEquals("BEGIN:VEVENT\nUID:two\nEND:VCALENDAR\r\n", out.toString("UTF-8"));
		}
	}
}
