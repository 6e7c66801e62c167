/*
 * Reads an OPML document with the XML pull parser and turns its outline elements into MediaStream
 * stations. Outlines count only after an opml start tag has been seen; the insideOpml flag
 * recording this is an instance field that is set but never cleared, so it carries over to later
 * calls on the same object. Each outline's attributes are copied onto a new MediaStream, but only
 * outlines marked item="station" that carry a URL attribute are kept.
 */
package com.velrevel.streamplayer.extras.parse;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.model.MediaStream;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OpmlParser {

    private boolean insideOpml = false;
    private ArrayList<MediaStream> stations;

    public ArrayList<MediaStream> parseStations(String playlist) throws IOException, XmlPullParserException {

        stations = new ArrayList<>();

        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        // Attributes are later looked up with a null namespace, which matches attributes written
        // without a prefix.
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();

        parser.setInput(new StringReader(playlist));

        int parserEvent = parser.getEventType();

        // Every start tag is visited, so outlines nested inside other outlines are read too; text
        // and end tags are ignored.
        while (parserEvent != XmlPullParser.END_DOCUMENT) {

            switch (parserEvent) {

                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:

                    if (parser.getName().equals("opml")) {
                        insideOpml = true;
                        MyApp.logWithSource(this, "Reached beginning of OPML tree.");

                    } else if (insideOpml) {

                        if (parser.getName().equals("outline")) {

                            MediaStream station = new MediaStream();

                            // The external id comes from title, or from text when title is absent;
                            // with neither it stays null.
                            String externalId = parser.getAttributeValue(null, "title");
                            if (externalId != null) {
                                station.setExternalId(externalId);

                            } else {
                                station.setExternalId(parser.getAttributeValue(null, "text"));
                            }

                            String channelId = parser.getAttributeValue(null, "preset_id");
                            if (channelId != null) {
                                // A preset_id of s123 gives the name tunein:station_s123; without
                                // a preset_id the name is left unset.
                                station.setName(String.format("tunein:station_%s", channelId));
                            }

                            String title = parser.getAttributeValue(null, "subtext");
                            station.setTitle(title);

                            String url = parser.getAttributeValue(null, "URL");
                            if (url != null) {
                                // The URL is trimmed and stored as the station's description.
                                url = url.trim();
                                station.setDescription(url);
                            }

                            String image = parser.getAttributeValue(null, "image");
                            station.setThumbnail(image);

                            String bitrate = parser.getAttributeValue(null, "bitrate");
                            if (bitrate != null) {
                                // A bitrate that is not a whole number makes parseInt throw
                                // NumberFormatException, which leaves this method and discards the
                                // stations collected so far.
                                station.setBitrate(Integer.parseInt(bitrate));
                            }

                            String stationItem = parser.getAttributeValue(null, "item");
                            // An outline is kept only when item is exactly station and a URL was
                            // present; other outlines are built and then dropped.
                            if (stationItem != null && stationItem.equals("station")) {
                                if (url != null) {
                                    stations.add(station);
                                }
                            }
                        }
                    }
                    break;

                case XmlPullParser.TEXT:
                case XmlPullParser.END_TAG:
                    break;
            }
            parserEvent = parser.next();
        }

        return stations;
    }
}
