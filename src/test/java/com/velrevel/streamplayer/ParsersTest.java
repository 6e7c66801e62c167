/*
 * Feeds literal text to four parsers and checks the fields they return, so each test works as an
 * example of one format's rules. The M3U input mixes CRLF and LF line ends, attributes on either
 * side of the comma, blank lines, long and empty names, and a trailing entry with no URL. The OPML
 * input nests outlines and mixes station and link items. The RTMP and header cases show how
 * options written after an address are split from it. Each test builds its own parser, so no state
 * is shared between tests.
 */
package com.velrevel.streamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrevel.streamplayer.extras.parse.HeaderParser;
import com.velrevel.streamplayer.extras.parse.M3uParser;
import com.velrevel.streamplayer.extras.parse.OpmlParser;
import com.velrevel.streamplayer.extras.parse.RtmpParser;
import com.velrevel.streamplayer.model.MediaStream;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26 (parsing): the rules the importer and the form (M3U), the radio directory (OPML) and the
 * players and downloader (RTMP options, header URLs) rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	@Test
	public void m3uEntries() {
		// This name is longer than 77 characters, so it is cut to be shorter.
		String longName = "A channel name much longer than a row of the list can ever show, cut after seventy-seven";
		M3uParser parser = new M3uParser("#EXTM3U\r\n"
				+ "#EXTINF:-1 tvg-id=\"one\" tvg-logo=\"https://h/1.png\" tvg-country=\"DE\" tvg-language=\"German\""
				+ " group-title=\"News\" group-title=\"Talk\",First\r\n"
				+ "http://h/1.mp3\r\n"
				+ "#EXTINF:-1,tvg-name=\"Second\" tvg-logo=\"logos/2.png\" need-parse=\"TRUE\"\n"
				+ "\n"
				+ "  relative/2.mp3\n"
				+ "#EXTINF:-1," + longName + "\n"
				+ "http://h/3.mp3\n"
				+ "#EXTINF:-1,\n"
				+ "http://h/4.mp3\n"
				+ "#EXTINF:-1,Last\n");
		assertTrue(parser.hasExtinf());
		List<M3uParser.M3uEntry> entries = parser.parseEntries();
		// The five #EXTINF lines give five entries, including the one with an empty name and the
		// last one with no URL.
		assertEquals(5, entries.size());

		// Attributes before the comma, the name after it; groups are joined with "|".
		M3uParser.M3uEntry first = entries.get(0);
		assertEquals("First", first.name);
		assertEquals("http://h/1.mp3", first.url);
		assertEquals("https://h/1.png", first.logo);
		// Both group-title attributes are kept, in the order they appear.
		assertEquals("News|Talk", first.group);
		assertEquals("one", first.tvgId);
		assertEquals("DE", first.country);
		assertEquals("German", first.language);
		// needParse is false when the need-parse attribute is absent.
		assertFalse(first.needParse);

		// Attributes after the comma: the name is tvg-name; a logo that is no web address is
		// dropped; blank lines before the URL are skipped; the URL stays as written.
		M3uParser.M3uEntry second = entries.get(1);
		assertEquals("Second", second.name);
		// "logos/2.png" is not a web address, so the logo becomes an empty string rather than
		// null; the missing group is also empty.
		assertEquals("", second.logo);
		assertEquals("", second.group);
		// need-parse written as "TRUE" in capitals still sets needParse.
		assertTrue(second.needParse);
		// Leading spaces are removed, but the relative path is kept as written.
		assertEquals("relative/2.mp3", second.url);

		// Example: the first 77 characters plus "..." give a name of 80 characters.
		assertEquals(longName.substring(0, 77) + "...", entries.get(2).name);
		// No name, or no URL at the end: the importer skips these.
		assertEquals("", entries.get(3).name);
		assertEquals("http://h/4.mp3", entries.get(3).url);
		assertEquals("Last", entries.get(4).name);
		// The last #EXTINF has no line after it, so its url stays null rather than empty.
		assertNull(entries.get(4).url);

		// Only text with #EXTINF entries is a playlist.
		assertFalse(new M3uParser("http://h/list.m3u").hasExtinf());
		assertFalse(new M3uParser("<html><body>a, b</body></html>").hasExtinf());
		// Text with no #EXTINF yields an empty list, not null.
		assertTrue(new M3uParser("http://h/other.mp3").parseEntries().isEmpty());
	}

	@Test
	public void m3uEntryWithoutUrlKeepsTheNextEntry() {
		List<M3uParser.M3uEntry> entries = new M3uParser("#EXTM3U\n"
				+ "#EXTINF:-1,Gone\n"
				+ "#EXTINF:-1,Kept\n"
				+ "http://h/kept.mp3\n").parseEntries();
		// An #EXTINF followed directly by another ends the first entry with a null url; the second
		// line is not taken as the first entry's URL.
		assertEquals(2, entries.size());
		assertNull(entries.get(0).url);
		assertEquals("Kept", entries.get(1).name);
		assertEquals("http://h/kept.mp3", entries.get(1).url);
	}

	@Test
	public void opmlStations() throws Exception {
		// Only outlines with type "audio", item "station" and a URL become stations; the nested
		// station outlines are found under "Local radio", while the two links and the station
		// without an address are skipped.
		List<MediaStream> stations = new OpmlParser().parseStations("<?xml version=\"1.0\"?>\n"
				+ "<opml version=\"1\"><head><title>Local</title></head><body>\n"
				+ "<outline text=\"Local radio\" key=\"local\">\n"
				+ "  <outline type=\"audio\" item=\"station\" text=\"Lake FM\" title=\"Lake FM (Pop)\" subtext=\"Pop hits\""
				+ " URL=\" http://h/lake.mp3 \" image=\"http://h/lake.png\" bitrate=\"128\" preset_id=\"s1001\"/>\n"
				+ "  <outline type=\"audio\" item=\"station\" text=\"Harbour Jazz\" URL=\"http://h/jazz.mp3\"/>\n"
				+ "  <outline type=\"link\" item=\"show\" text=\"A show\" URL=\"http://h/show\"/>\n"
				+ "  <outline type=\"audio\" item=\"station\" text=\"No address\"/>\n"
				+ "</outline>\n"
				+ "<outline type=\"link\" text=\"More\" URL=\"http://h/more\"/>\n"
				+ "</body></opml>");
		assertEquals(2, stations.size());
		MediaStream lake = stations.get(0);
		// The title attribute is used over text for the external id; the name joins a fixed prefix
		// with preset_id, and subtext becomes the title.
		assertEquals("Lake FM (Pop)", lake.getExternalId());
		assertEquals("tunein:station_s1001", lake.getName());
		assertEquals("Pop hits", lake.getTitle());
		// The spaces around the URL attribute are trimmed.
		assertEquals("http://h/lake.mp3", lake.getDescription());
		assertEquals("http://h/lake.png", lake.getThumbnail());
		// The bitrate attribute "128" is read as an int.
		assertEquals(128, lake.getBitrate());
		// Without a title the text names it.
		assertEquals("Harbour Jazz", stations.get(1).getExternalId());
	}

	@Test
	public void rtmpOptions() {
		RtmpParser parser = new RtmpParser();
		// Options follow the address after spaces and are picked out by key in any order;
		// "pageurl" in lower case still fills pageUrl, and "app" keeps its slash.
		String raw = "rtmp://h/live playpath=stream1 swfUrl=http://h/p.swf pageurl=http://h/page app=live/x";
		assertTrue(parser.hasRtmpParams(raw));
		RtmpParser.RtmpParams params = parser.parse(raw);
		assertEquals("rtmp://h/live", params.url);
		assertEquals("live/x", params.app);
		assertEquals("stream1", params.playPath);
		assertEquals("http://h/p.swf", params.swfUrl);
		assertEquals("http://h/page", params.pageUrl);

		// "+" splits as a space does; the rtmp-raw= prefix goes; a missing option is empty.
		params = parser.parse("rtmp-raw=rtmp://h/live+playpath=stream2");
		assertEquals("rtmp://h/live", params.url);
		assertEquals("stream2", params.playPath);
		assertEquals("", params.app);
		assertEquals("", params.swfUrl);
		assertEquals("", params.pageUrl);

		// An rtmp address with no key=value options does not count as having parameters.
		assertFalse(parser.hasRtmpParams("rtmp://h/live/stream"));
	}

	@Test
	public void headerUrls() {
		HeaderParser parser = new HeaderParser();
		// The address is the first token; the headers follow it with an "http-" prefix that is
		// matched in either case.
		String url = "http://h/a.mp3 http-referer=\"http://r/\" HTTP-User-Agent='Player 1'";
		assertTrue(parser.isHttpHeaderUrl(url));
		assertEquals("http://h/a.mp3", parser.extractFirstToken(url));
		Map<String, String> headers = parser.parseHeaders(url);
		assertEquals(2, headers.size());
		assertEquals(" http://r/", headers.get("referer"));
		assertEquals(" Player 1", headers.get("User-Agent"));
		// A "+" ends the address just as a space does.
		assertEquals("http://h/b.mp3", parser.extractFirstToken("http://h/b.mp3+http-referer=\"x\""));

		assertFalse(parser.isHttpHeaderUrl("http://h/a.mp3"));
		// Only http addresses count: an rtmp address with header options is not a header URL, and
		// null gives false rather than an exception.
		assertFalse(parser.isHttpHeaderUrl("rtmp://h/live http-referer=\"x\""));
		assertFalse(parser.isHttpHeaderUrl(null));
		// "http-" inside the address alone: the address is kept whole.
		assertEquals("https://h/http-live/a.m3u8", parser.extractFirstToken("https://h/http-live/a.m3u8"));
	}
}
