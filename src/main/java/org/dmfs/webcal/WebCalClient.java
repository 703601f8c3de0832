package org.dmfs.webcal;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.dmfs.dav.DavClient;
import org.dmfs.dav.ContentType;
import org.dmfs.dav.StreamingHttpEntity;
import org.dmfs.dav.errors.DavStateException;
import org.dmfs.dav.errors.DavStatusException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dav.errors.DavUnknownException;
import org.dmfs.dav.methods.DavDelete;
import org.dmfs.dav.methods.DavGet;
import org.dmfs.dav.methods.DavHead;
import org.dmfs.dav.methods.DavPut;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.UnfoldingInputStream;
import org.dmfs.icalendar.components.VCalendarParser;
import org.dmfs.scan.ScanEngine;
import org.dmfs.scan.ScanResult;
import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.scan.core.ScanValue;
import org.dmfs.scan.core.digest.DigestStrategy;
import org.dmfs.scan.core.prefix.PrefixStrategy;
import org.dmfs.range.TagRange;
import org.dmfs.range.simple.SimpleTagRangeDescriptor;
import org.dmfs.range.stream.RangeInputStream;
import org.dmfs.stream.FilterException;

/**
 * {@link DavClient} derivate that is able to handle webcal resources.
 *
 * NOTE: none of the methods are thread safe! Users of this class are responsible for synchronization.
 *
 */
public final class WebCalClient extends DavClient
{
    /**
     * Shared by all instances; it digests each VEVENT's lines so a changed event yields a
     * different value. It stays null when the digest algorithm is unavailable.
     */
    private static ScanStrategy uidFilter;

    static
    {
        try
        {
            // Lines such as DTSTAMP or SEQUENCE are skipped by the filter, so regenerating a feed
            // without real edits keeps each event's digest unchanged.
            uidFilter = new DigestStrategy(new IgnoredPropertyFilter());
        }
        catch (NoSuchAlgorithmException e)
        {
            uidFilter = null;
            e.printStackTrace();
        }
    }

    /**
     * Each finished range is matched against this exact instance by reference, so the same object
     * must be registered in scanFeed and compared in loadCalendar.
     */
    private final static ScanStrategy uidMatcher = new PrefixStrategy("UID:");


    /**
     * Probe paths in the order they are tried.
     */
    protected static final String[] candidatePaths = { "/.well-known/caldav", "/SOGo/dav/", "/groupdav.php/", "/dav/", "/caldav/", "/principals/", "/", "/remote.php/caldav/",
            "/owncloud/remote.php/caldav/" };

    public static void initHook()
    {
        /* nothing to do here */
    }



    public static void releaseHook()
    {
        /* nothing to do here */
    }

    private WebCalResource resource;

    /**
     * Raw sets and maps holding id strings; the event id is the base URI, '#', and the UID value.
     */
    private Set addedIds = new HashSet();

    private Set removedIds = new HashSet();

    private Set eventIds = new HashSet();

    /**
     * Maps an event id to its content digest; loadCalendar hands this out as the event's etag.
     */
    private Map eventValues = new HashMap();

    private final Context context;

    private ContentLineReader icalParser = null;

    /**
     * Set by resetSyncState and cleared at the start of every scanFeed pass.
     */
    private boolean invalidated = false;

    private boolean fresh = true;

    private DavHead headRequest;

    /**
     * Stays true once any upload falls back to the dummy etag; nothing here resets it.
     */
    private boolean dummyEtagUsed = false;

    /**
     * Index of the last scanned feed; loadCalendar reads it, so scanFeed must run first.
     */
    private ScanResult calendar = null;

    public WebCalClient(Context context, String url)
    {
        this(context, url, false);
    }

    public WebCalClient(Context context, String url, boolean forceRefresh)
    {
        super(url);
        this.baseUri = URI.create(url);
        setUserAgent(context,
                "CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip");
        this.context = context;
        resource = WebCalResource.loadOrCreate(context, Uri.parse(url));
        if (forceRefresh)
        {
            // A negative last download makes the resource look never downloaded, which forces the
            // next openStream to fetch it again.
            resource.setLastDownload(-1);
        }
    }

    private String uploadResource(String path, String etag, VCalendarParser calendar,
            boolean forceCreate) throws IOException
    {
        DavPut request = new DavPut(baseUri.resolve(path));
        request.setContentType("text/calendar; charset=utf-8");
        StreamingHttpEntity entity = new StreamingHttpEntity(calendar);
        request.setEntity(entity);
        // A create sends If-None-Match: * so an existing resource is never overwritten; an update
        // is made conditional on the known etag.
        if (forceCreate)
        {
            request.setIfNoneMatchAll();
        }
        else
        {
            request.setIfMatchEtag(etag);
        }
        if (execute(request))
        {
            String result = request.getETag();
            // Servers that send no usable etag get a fixed placeholder, so callers still receive
            // non-null for a successful upload and hasDummyEtag reports it.
            if (TextUtils.equals("no etag returned by david webbox", result)
                    || TextUtils.equals("no etag returned", result) || TextUtils.isEmpty(result))
            {
                dummyEtagUsed = true;
                return ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
            }
            return result;
        }
        else if (request.getStatusCode() == 412 && !forceCreate)
        {
            request = new DavPut(baseUri.resolve(path));

            request.setContentType("text/calendar; charset=utf-8");
            request.setEntity(new StreamingHttpEntity(calendar));
            DebugLog.error("WebCal",
                    "upload failed with error 412, triggering Kerio workaround.");
            request.setIfMatch(etag);
            if (execute(request))
            {
                String result = request.getETag();
                if (!TextUtils.equals("no etag returned by david webbox", result)
                        && !TextUtils.equals("no etag returned", result)
                        && !TextUtils.isEmpty(result))
                {
                    return result;
                }
                else
                {
                    dummyEtagUsed = true;
                    return ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
                }
            }
        }

        // Both attempts failed; the payload is written to the log and null is returned.
        DebugLog.error("WebCal", "could not upload data:\n");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        entity.writeTo(baos);
        DebugLog.error("WebCal", baos.toString());
        return null;
    }

    /**
     * Uploads the given calendar, requiring the resource on the server to match the given etag.
     *
     * @return the new etag or <code>null</code> if the upload failed
     */
    public final String uploadResource(String path, String etag, VCalendarParser calendar) throws IOException
    {
        return uploadResource(path, etag, calendar, false);
    }

    /**
     * Uploads the given calendar as a new resource that must not yet exist on the server.
     *
     * @return the new etag or <code>null</code> if the upload failed
     */
    public final String uploadResourceNoEtag(String path, VCalendarParser calendar) throws IOException
    {
        return uploadResource(path, null, calendar, true);
    }

    /**
     * Parses a hex color value with or without a leading '#'. Values with an alpha suffix (RRGGBBAA) drop the alpha part.
     *
     * @return the opaque color or <code>null</code> if it could not be parsed
     */
    private static Integer parseColor(String color)
    {
        Integer result = null;
        if (color != null)
        {
            if (color.startsWith("#"))
            {
                color = color.substring(1);
            }
            try
            {
                // Parsed as a long so that eight digits fit. For "#FF000080" the length is over 6,
                // so the value is shifted right by 8 to drop the alpha byte, giving 0xFFFF0000.
                // Six digits are ORed with full alpha.
                long rgbParsed = Long.parseLong(color, 16);
                int rgb = (int) rgbParsed;
                result = color.length() > 6 ? rgb >> 8 & 0xffffff | 0xff000000 : rgb | 0xff000000;
            }
            catch (NumberFormatException nfe)
            {
                DebugLog.error("WebCal", "error in color " + color);
                /* nothing we can do about that here :/ */
            }
        }
        return result;
    }

    /**
     * Loads the event with the given id from the locally stored copy of the feed.
     *
     * @return the parsed calendar or <code>null</code> if it could not be loaded
     * @throws IOException
     */
    public final VCalendarParser loadCalendar(String uid) throws IOException
    {
        File dataFile = resource.getDataFile();
        RandomAccessFile raf = new RandomAccessFile(dataFile, "r");
        try
        {
            // Collects every range whose UID, prefixed with the base URI and '#', equals the id, so
            // a recurring event keeps its master and its overridden instances.
            List rangeList = new ArrayList();
            Iterator tagRangeIterator = calendar.finished.iterator();
            while (tagRangeIterator.hasNext())
            {
                TagRange range = (TagRange) tagRangeIterator.next();
                Iterator tagIterator = range.getTags().iterator();
                while (tagIterator.hasNext())
                {
                    ScanValue value = (ScanValue) tagIterator.next();
                    if (value.getStrategy() == uidMatcher)
                    {
                        if (uid.equals(baseUri.toString() + "#" + value.toString()))
                        {
                            rangeList.add(range);
                            break;
                        }
                    }
                }
            }
            RangeInputStream ris = null;
            try
            {
                ris = new RangeInputStream(rangeList, raf);
                // now build the input stream
                ris.setIntro("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n".getBytes());
                ris.setOutro("END:VCALENDAR\r\n".getBytes());

                // A single reader is reused across calls by swapping its stream, which is one
                // reason this class is not thread safe.
                if (icalParser == null)
                {
                    icalParser = new ContentLineReader(ris, "UTF-8", 29);
                }
                else
                {
                    icalParser.setStream(ris);
                }
                VCalendarParser parser = (VCalendarParser) ParserRegistry.parse(icalParser, 93);
                if (parser == null)
                {
                    return null;
                }
                parser.setEtag(getEventValue(uid));

                return parser;
            }
            finally
            {
                if (ris != null)
                {
                    ris.close();
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.info("WebCal", " " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            raf.close();
        }

        return null;
    }

    /**
     * Returns an {@link InputStream} to read from the webcal. If a locally stored copy is available and doesn't need a refresh it will be used. Use this
     * method if you don't care about the latest version of the remote resource.
     *
     * @param noRefresh
     *            if <code>true</code> only a locally stored copy is returned
     * @return a stream of the webcal data
     */
    public final InputStream openStream(boolean noRefresh) throws IOException
    {
        // set once the local copy has been tried
        boolean triedLocalCopy = false;
        // we need to refresh if we explicitly demand it
        if (!resource.needsRefresh())
        {
            triedLocalCopy = true;
            try
            {
                return new FileInputStream(resource.getDataFile());
            }
            catch (Exception e)
            {
                // no local file found or something else went wrong
            }

        }

        if (noRefresh)
        {
            // no cached copy could be opened and we must not download
            throw new IOException("no cached file available");
        }

        DavGet request = new DavGet(this.baseUri);

        // if we had to choose between continuing to use our
        // local copy and getting a fresh one,
        // we still need to download! so don't use if-none-match
        if (resource.getStoredEtag() != null && !triedLocalCopy && resource.getDataFile().exists())
        {
            // condition passed, use If-None-Match header;
            DebugLog.verbose("WebCal", "using if-none-match: " +
                    resource
                            .getStoredEtag());
            request.setIfNoneMatch(resource.getStoredEtag());
        }

        if (execute(request))
        {
            UnfoldingInputStream uif = new UnfoldingInputStream(request.getContent());
            resource.setLastDownload(System.currentTimeMillis());
            long expires = request.getExpires();
            // Only an Expires value still in the future extends the cache lifetime.
            if (expires != -1 && expires > System.currentTimeMillis())
            {
                DebugLog.verbose("WebCal", "local copy will expire on : " + expires);
                resource.setExpiryTime(expires);
            }
            if (!"---no etag returned on GET---".equals(request.getETag()))
            {
                resource.setStoredEtag(request.getETag());
            }

            resource.saveToDatabase(context);
            File dataFile = resource.getDataFile();
            // The data file is overwritten as the caller reads; it holds the full feed only once
            // the returned stream has been read to the end and closed.
            FileOutputStream fos = new FileOutputStream(dataFile);
            return new CopyingInputStream(uif, fos);
        }
        else if (request.getStatusCode() == 304)
        {
            resource.setLastDownload(System.currentTimeMillis());
            resource.saveToDatabase(context);
            // reset the timer
            DebugLog.verbose("WebCal",
                    "Server retured \"not modified\" - using local copy");
            return new FileInputStream(resource.getDataFile());
        }
        else if (request.getStatusCode() == 404)
        {
            throw new DavStateException("get on '" + this.baseUri
                    + "' failed with 404 Not Found "
                    + EntityUtils.toString(request.getEntity()));
        }
        else
        {
            throw new DavStatusException(request.getStatusCode(), "get", EntityUtils
                    .toString(request.getEntity()));
        }
    }

    public final String getEventValue(String id)
    {
        return (String) eventValues.get(id);
    }

    private final static Pattern calNamePattern = Pattern.compile("X-WR-CALNAME:\\s*([^\n\r]*)",
            Pattern.CASE_INSENSITIVE);

    private final static Pattern colorPattern = Pattern.compile("X-APPLE-CALENDAR-COLOR:\\s*([#0-9a-fA-F]*)",
            Pattern.CASE_INSENSITIVE);

    public final void scanFeed(String syncToken) throws IOException
    {
        // This budget is shared between the sync-token retry and retries on 5xx errors.
        int retryCount = 8;
        while (true)
        {
            try
            {
                // The collections and flags are reset on every attempt, so a retry starts from
                // clean state.
                invalidated = false;
                fresh = false;
                DebugLog.verbose("WebCal", "scanning ics feed!");
                /*
                 * use a hash map to keep the mapping of urls and UIDs
                 */
                // reset the added and removed id collections
                addedIds.clear();
                removedIds.clear();

                eventIds.clear();
                InputStream urlStream = openStream(false);
                try
                {
                    long t1 = System.currentTimeMillis();

                    ScanEngine engine = new ScanEngine(urlStream);
                    // The feed is scanned twice over, once for LF and once for CRLF line endings,
                    // so both kinds of feed get indexed.
                    SimpleTagRangeDescriptor eventDescriptor = new SimpleTagRangeDescriptor(
                            "BEGIN:" + "VEVENT" + "\n", "END:" + "VEVENT" + "\n",
                            engine, 10);
                    eventDescriptor.addTag(uidFilter);
                    eventDescriptor.addTag(uidMatcher);
                    engine.addStrategy(eventDescriptor);

                    // fix for CRLF
                    eventDescriptor = new SimpleTagRangeDescriptor(
                            "BEGIN:" + "VEVENT" + "\r\n", "END:" + "VEVENT" + "\r\n",
                            engine, 10);
                    eventDescriptor.addTag(uidFilter);
                    eventDescriptor.addTag(uidMatcher);
                    engine.addStrategy(eventDescriptor);

                    this.calendar = engine.build();

                    int count = 0;
                    Iterator tagRangeIterator = calendar.finished.iterator();
                    while (tagRangeIterator.hasNext())
                    {
                        TagRange range = (TagRange) tagRangeIterator.next();
                        Iterator tagIterator = range.getTags().iterator();
                        ScanValue uidScan = null;
                        ScanValue filterScan = null;

                        while (tagIterator.hasNext())
                        {
                            ScanValue value = (ScanValue) tagIterator.next();
                            if (value.getStrategy() == uidMatcher)
                            {
                                uidScan = value;
                            }
                            else if (value.getStrategy() == uidFilter)
                            {
                                filterScan = value;
                            }
                        }
                        if (uidScan != null)
                        {
                            String url = baseUri.toString() + "#" + uidScan.toString();
                            eventIds.add(url);

                            // Assumes the digest tag was found in the same range. filterScan is
                            // null when uidFilter could not be created.
                            eventValues.put(url, filterScan.toString());
                            count++;
                        }
                        else
                        {
                            DebugLog.verbose(
                                    "WebCal",
                                    "no UID found in VEVENT Object from "
                                            + range.getStartOffset() + " to "
                                            + range.getEndOffset() + " - ignoring");
                        }

                    }

                    DebugLog.verbose("WebCal", "indexed " + count + " VEVENT objects in "
                            + (System.currentTimeMillis() - t1) + " ms");

                }
                finally
                {

                    urlStream.close();
                }

            }
            catch (DavStatusException e)
            {
                /*
                 * if delta sync fails and the baseUri's host is rather picky in that regard, re-initiate full sync
                 */
                if ((!TextUtils.isEmpty(syncToken))
                        && (e.statusCode == 403 || e.statusCode == 412 || e.statusCode == 400
                                && baseUri
                                        .getHost().contains("google")))
                {
                    DebugLog.info("WebCal", "sync-collection error, retrying with full sync");
                    // as a safety measure set sync-token to empty string to
                    // force full sync (this might be helpful for buggy servers)
                    syncToken = "";
                    --retryCount;
                    continue;
                }
                else if (--retryCount > 0 && e.statusCode >= 500)
                {
                    DebugLog.warn("WebCal",
                            "Server error - retrying up to " + retryCount + " times");
                    continue;
                }
                else
                {
                    throw e;
                }
            }
            catch (FilterException e)
            {
                e.printStackTrace();
                // a failed scan is no index of the feed
                throw e;
            }
            return;
        }
    }

    /**
     * Removes the resource at the given path on the server, if it still has the given etag. A resource that is gone already counts as removed.
     *
     * @throws DavStatusException
     *             if the server refuses the removal.
     */
    public final void removeResource(String path, String etag) throws IOException
    {
        DavDelete request = new DavDelete(baseUri.resolve(path));
        if (etag != null)
        {
            request.setIfMatchEtag(etag);
        }
        if (!execute(request) && request.getStatusCode() != 404)
        {
            throw new DavStatusException(request.getStatusCode(), "delete", "delete of '" + path + "' failed");
        }
    }

    public final String resolveUrl(String url)
    {
        return baseUri.resolve(url).toString();
    }

    public final boolean needsRefresh() throws IOException, DavSyntaxException, DavUnknownException
    {
        long now = System.currentTimeMillis();
        /*
         * re-check whether remote file has been modified after 2 times 30 seconds
         */
        if (resource.getLastDownload() > 0
                && resource.getLastHead() > now - 59000)
        {
            resource.setServerEtag(resource.getStoredEtag());
            resource.setLastModified(resource.getLastDownload() - 1);
            resource.setLastHead(now);
            resource.saveToDatabase(context);
        }
        else
        {
            // re-run HEAD
            DebugLog.info("WebCal", "running Head request");
            headRequest = new DavHead(this.baseUri);
            boolean successful = execute(headRequest);
            // The || binds looser than &&, so this branch also runs after a failed HEAD whenever a
            // download time of 0 or more is recorded.
            if (successful
                    && headRequest.getContentType() != null && "text/calendar".equalsIgnoreCase(new ContentType(headRequest.getContentType()).mimeType)
                    || resource.getLastDownload() >= 0)
            {
                DebugLog.verbose("WebCal", "content-type " + headRequest.getContentType());
                DebugLog.verbose("WebCal", "etag " + headRequest.getETag());
                String serverETag = headRequest.getETag();
                if (!"---no etag returned on HEAD---".equals(serverETag))
                {
                    resource.setServerEtag(serverETag);
                }
                long lastModified = headRequest.getLastModified();
                // only trust last-modified values of the last 100 days
                if (lastModified > now - 100L * 24 * 60 * 60 * 1000)
                {
                    DebugLog.info("WebCal", "last modification: " + lastModified);
                    resource.setLastModified(lastModified);

                }
                /*
                 * Due to some severe servers not throwing eTags, we have to check whether Last-Modified just actually changed
                 * Of especially wicked servers just report the current time as Last-Modified-Date...
                 */
                if ((serverETag == null || "---no etag returned on HEAD---".equals(serverETag))
                        && lastModified > now - 60 * 1000)
                {
                    // check again

                    DebugLog.verbose("WebCal",
                            "last-modified just changed, checking again");
                    try
                    {
                        Thread.sleep(1100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    if (execute(headRequest))
                    {
                        if (lastModified != headRequest.getLastModified())
                        {
                            DebugLog.info("WebCal",
                                    "ignoring last-modified, look like it's always the current time");
                            resource.setLastModified(-1);
                        }
                    }
                }
                if (resource.getLastDownload() > 0)
                {
                    resource.setLastHead(now);
                    resource.saveToDatabase(context);
                }
                return successful
                        && headRequest.getContentType() != null && "text/calendar".equalsIgnoreCase(new ContentType(headRequest.getContentType()).mimeType)
                        || resource.getLastDownload() > 0;
            }
            else
            {
                // Without a usable HEAD answer, the resource counts as a calendar only if its body
                // starts with BEGIN:VCALENDAR.
                DebugLog.verbose("WebCal", "HEAD request failed, retrying GET request");
                InputStreamReader reader = null;

                try
                {
                    reader = new InputStreamReader(openStream(false));
                    char[] buf = new char[1024];
                    char[] bufGet = new char[1024 * 32];
                    int len = reader.read(buf);
                    // throw away response body
                    while (reader.read(bufGet) > 0)
                    {
                        ;
                    }
                    if (len > 0)
                    {
                        return new String(buf, 0, len).toUpperCase(Locale.ENGLISH).startsWith("BEGIN:VCALENDAR");
                    }
                }
                catch (Exception e)
                {
                    DebugLog.error("WebCal", "could not fetch data", e);
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
                return false;
            }
        }

        return true;
    }

    public final AbstractCalendarResource getResource()
    {
        InputStreamReader reader = null;
        String calName = null;
        // needsRefresh runs first so that headRequest can supply a file name if the body carries
        // no calendar name.
        if (headRequest == null)
        {
            try
            {
                needsRefresh();
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (DavSyntaxException e)
            {
                e.printStackTrace();
            }
            catch (DavUnknownException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            /*
             * Try to parse stream for content of X-WR-CALNAME or similar
             */
            reader = new InputStreamReader(openStream(false));
            char[] buf = new char[1024];
            char[] bufGet = new char[1024 * 32];
            int len = reader.read(buf);
            // throw away response body
            while (reader.read(bufGet) > 0)
            {
                ;
            }
            // Only the first read is searched, up to 1024 chars, so X-WR-CALNAME or the color must
            // appear early in the feed.
            if (len > 0)
            {
                String content = new String(buf, 0, len);
                Matcher matcher = calNamePattern.matcher(content);
                if (matcher.find())
                {
                    calName = matcher.group(1);
                    resource.setDisplayName(calName);
                }
                Matcher colorMatcher = colorPattern.matcher(content);
                if (colorMatcher.find())
                {
                    String col = colorMatcher.group(1);
                    Integer color = parseColor(col);
                    if (color != null)
                    {
                        resource.setColor(color);
                    }
                }
            }

        }
        catch (Exception e)
        {
            // the name is guessed from the HEAD response or the URL below
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {

                }
            }
        }
        // The fallback name comes from Content-Disposition or the last path segment, with ".ics"
        // cut off and underscores turned into spaces. If that is empty, the whole path is used.
        if (calName == null && headRequest != null)
        {
            {
                String contentDisposition = headRequest.getFilename();

                String displayName = "";
                if (contentDisposition == null)
                {
                    String path = this.baseUri.getPath();
                    displayName = path.substring(path.lastIndexOf('/') + 1);
                }
                else
                {
                    displayName = contentDisposition;
                }
                if (displayName.endsWith(".ics"))
                {
                    displayName = displayName.substring(0, displayName.length() - 4);
                }
                resource.setDisplayName(
                        displayName.length() > 0 ? displayName.replace("_", " ")
                                : this.baseUri.getPath());
            }

        }
        return resource;
    }

    /**
     * Return an iterator of removed ids;
     *
     * @return {@link Set#iterator()} of the {@link Set} containing removed event ids
     */
    public final Iterator getRemovedIds()
    {
        return removedIds.iterator();
    }

    /**
     * Return an iterator of added ids.
     *
     * @return {@link Set#iterator()} of the {@link Set} containing added event ids
     */
    public final Iterator getAddedIds()
    {
        return addedIds.iterator();
    }

    /**
     * Returns an {@link Iterator} over all event ids.
     *
     * @return {@link Set#iterator()} of the {@link Set} containing event ids
     */
    public final Iterator getEventIds()
    {
        return eventIds.iterator();
    }

    public final void resetSyncState()
    {
        this.addedIds.clear();
        this.removedIds.clear();
        this.eventIds.clear();
        invalidated = true;
        fresh = false;
    }

    public final InputStream getStream() throws IOException
    {
        return openStream(false);
    }

    public final boolean hasDummyEtag()
    {
        return dummyEtagUsed;
    }

    public final boolean isInvalidated()
    {
        return invalidated;
    }

    public final boolean isFresh()
    {
        return fresh;
    }
}
