/*
 * Checks that DidlParser.parse turns DIDL-Lite text into a list of MediaItem entries, one per item
 * or container in document order, with each item's class, resources and album art. The list comes
 * back raw and each entry is cast. Text that is not XML gives null, while a DIDL-Lite root with no
 * children gives an empty list.
 */
package org.syvorix.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The plain Android Application replaces the manifest's application class, so none of the app's
 * start-up runs for these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DidlParserTest {

    /**
     * One video item whose art lists the small profile before the thumbnail, with an image
     * resource between its two videos. The size 5000000000 is beyond int range (2147483647) and
     * must survive as a long.
     */
    static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
            + "<item id=\"v1\" parentID=\"0\" restricted=\"1\"><dc:title>Holiday</dc:title>"
            + "<upnp:artist role=\"Performer\">Ann</upnp:artist><upnp:class>object.item.videoItem</upnp:class>"
            + "<upnp:albumArtURI dlna:profileID=\"JPEG_SM\">http://127.0.0.1/sm.jpg</upnp:albumArtURI>"
            + "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">http://127.0.0.1/tn.jpg</upnp:albumArtURI>"
            + "<res protocolInfo=\"http-get:*:video/mp4:*\" resolution=\"1920x1080\" duration=\"0:01:00\" size=\"5000000000\">http://127.0.0.1/hd.mp4</res>"
            + "<res protocolInfo=\"http-get:*:image/jpeg:*\">http://127.0.0.1/thumb.jpg</res>"
            + "<res protocolInfo=\"http-get:*:video/mp4:*\" resolution=\"1280x720\">http://127.0.0.1/sd.mp4</res>"
            + "</item></DIDL-Lite>";

    @Test
    public void parsesAVideoItemWithItsResourcesAndArt() {
        List items = DidlParser.parse(DIDL);
        assertEquals(1, items.size());
        MediaItem item = (MediaItem) items.get(0);
        assertEquals("Holiday", item.getTitle());
        assertEquals("Ann", item.getArtist());
        assertEquals("object.item.videoItem", item.getUpnpClass());
        // The duration attribute sits only on the first resource, yet the item reports it.
        assertEquals("0:01:00", item.getDuration());
        // the thumbnail of a video item is dropped; the two playable resources stay in order
        assertEquals(2, item.getResources().size());
        assertEquals("http://127.0.0.1/hd.mp4", item.getResources().get(0).getUri());
        assertEquals(5000000000L, item.getResources().get(0).getSize());
        // Width and height come from splitting the resolution 1280x720 of the second video.
        assertEquals(1280, item.getResources().get(1).getWidth());
        assertEquals(720, item.getResources().get(1).getHeight());
        // album art is sorted from the smallest profile
        assertEquals("http://127.0.0.1/tn.jpg", item.getAlbumArts().get(0).getUri());
    }

    @Test
    public void aTypelessItemTakesItsClassFromProtocolInfo() {
        // No upnp:class and no namespace declarations, so audio/mpeg in protocolInfo has to supply
        // the class.
        String didl = "<DIDL-Lite><item id=\"a\"><dc:title>Song</dc:title>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1/a.mp3</res></item></DIDL-Lite>";
        MediaItem item = (MediaItem) DidlParser.parse(didl).get(0);
        assertEquals("object.item.audioItem.musicTrack", item.getUpnpClass());
        assertEquals("http://127.0.0.1/a.mp3", item.getResources().get(0).getUri());
    }

    @Test
    public void eachItemTakesItsOwnTypeFromProtocolInfo() {
        // The container takes index 0, so the two items sit at 1 and 2; the class taken from the
        // video must not carry over to the song.
        String didl = "<DIDL-Lite><container id=\"c\"><dc:title>Music</dc:title></container>"
                + "<item id=\"v\"><dc:title>Clip</dc:title><res protocolInfo=\"http-get:*:video/mp4:*\">http://127.0.0.1/v.mp4</res></item>"
                + "<item id=\"a\"><dc:title>Song</dc:title><res protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1/a.mp3</res></item>"
                + "</DIDL-Lite>";
        List items = DidlParser.parse(didl);
        assertEquals("object.item.videoItem", ((MediaItem) items.get(1)).getUpnpClass());
        assertEquals("object.item.audioItem.musicTrack", ((MediaItem) items.get(2)).getUpnpClass());
    }

    @Test
    public void textThatIsNotXmlGivesNull() {
        assertNull(DidlParser.parse("this is not xml"));
        // An empty DIDL-Lite root is valid XML and yields an empty list rather than null.
        assertTrue(DidlParser.parse("<DIDL-Lite/>").isEmpty());
    }
}
