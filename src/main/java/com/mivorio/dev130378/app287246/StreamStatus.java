package com.mivorio.dev130378.app287246;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stream status of a Shoutcast v1 server, as its /7.html page gives it. */
public class StreamStatus
{
	/**
	 * All counts are zero and the title is empty, keeping getSongTitle non-null.
	 */
	private static final StreamStatus EMPTY = new StreamStatus(new int[6], "");
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	private final String songTitle;

	private StreamStatus(int[] n, String songTitle)
	{
		currentListeners = n[0];
		status = n[1];
		peakListeners = n[2];
		maxListeners = n[3];
		uniqueListeners = n[4];
		bitrate = n[5];
		this.songTitle = songTitle;
	}

	/** The one shared "no status" instance; callers compare with ==. */
	static StreamStatus empty()
	{
		return EMPTY;
	}

	/** Never null. */
	String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Reads "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
	 * from the body of a 7.html page; null when the page isn't one.
	 */
	static StreamStatus parse(String page)
	{
		Matcher m = BODY.matcher(page);
		// Limit 7 keeps commas inside the title: "1,1,5,100,3,128,Artist, Song" gives title
		// "Artist, Song". A page with no body gives no fields, so the result is null.
		String[] f = m.find() ? m.group(1).split(",", 7) : new String[0];
		if (f.length < 7)
		{
			return null;
		}
		int[] n = new int[6];
		try
		{
			for (int i = 0; i < 6; i++)
			{
				// trim lets "1, 1" parse; any field that is not a number makes the whole page
				// null.
				n[i] = Integer.parseInt(f[i].trim());
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new StreamStatus(n, f[6]);
	}
}
