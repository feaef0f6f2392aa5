/*
 * Exercises FeedParser and DateFormatter under Robolectric. Each test feeds in-memory byte streams
 * to the XML or JSON parser, then reads back what landed in FeedDatabase's entries table. parseXml
 * stores every item as feed 1, and storedEntries reads the table newest first, so each assertion's
 * row index depends on the dates the test wrote. The database and AppLauncher configuration carry
 * across calls within a test. tearDown turns use_json_parser back on and resets the launcher so
 * the next test starts clean.
 */
package feed.reader.app.parser;

import android.app.Application;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import feed.reader.app.AppLauncher;
import feed.reader.app.AppSettings;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.util.DateFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    /**
     * Robolectric's application context; the parser and FeedDatabase.getInstance both receive it,
     * so they work on the same database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // bothJsonFormsAreStored turns use_json_parser off midway, so it is set back to true
        // before the launcher is reset.
        AppLauncher.configure("{\"use_json_parser\": true}");
        AppLauncher.reset();
    }

    /**
     * With forcedEncoding true the charset argument becomes null, so the parser gets only raw
     * bytes and must work out the encoding itself. With false the charset is passed along as the
     * known encoding. Every document is stored under feed id 1 with the same feed URL.
     */
    private void parseXml(String xml, String charset, boolean forcedEncoding) {
        new FeedParser().parseXml(app, 1, "http://www.example.com/feed", new ByteArrayInputStream(
                xml.getBytes(Charset.forName(charset))), forcedEncoding ? null : charset, forcedEncoding);
    }

    /**
     * title | url | image_url | content of each stored entry, newest first.
     */
    private List<String[]> storedEntries() {
        List<String[]> entries = new ArrayList<>();
        // Sorting by date_millis descending and then by _id gives a fixed order, so index 0 is the
        // newest entry and equal dates fall back to _id.
        Cursor cursor = FeedDatabase.getInstance(app).getDatabase().rawQuery(
                "SELECT title, url, image_url, content, date_millis FROM entries ORDER BY date_millis DESC, _id", null);
        while (cursor.moveToNext()) {
            // date_millis is turned into a string so every column fits the String[]; index 4 is
            // what the RDF test compares against a millisecond value.
            entries.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    String.valueOf(cursor.getLong(4))});
        }
        cursor.close();
        return entries;
    }
    @Test
    public void datesInRfc822AndIso8601FormsAreRead() {
        // The six parseable forms all name the same instant: an RFC 822 offset, a GMT zone name, a
        // +0100 offset without a weekday, ISO 8601 with Z, ISO with milliseconds and +01:00, and a
        // space-separated form that yields the UTC instant. The fractional one is 250 ms later.
        assertEquals(1797240600000L, DateFormatter.parse("Mon, 14 Dec 2026 09:30:00 +0000", false));
        assertEquals(1797240600000L, DateFormatter.parse("Mon, 14 Dec 2026 09:30:00 GMT", false));
        assertEquals(1797240600000L, DateFormatter.parse("14 Dec 2026 10:30:00 +0100", false));
        assertEquals(1797240600000L, DateFormatter.parse("2026-12-14T09:30:00Z", false));
        assertEquals(1797240600250L, DateFormatter.parse("2026-12-14T10:30:00.250+01:00", false));
        assertEquals(1797240600000L, DateFormatter.parse("2026-12-14 09:30:00", false));
        // Unparseable text gives 0 rather than an exception, and formatDate turns it into an empty
        // string.
        assertEquals(0L, DateFormatter.parse("next Monday", false));
        assertEquals("", DateFormatter.formatDate("next Monday"));
    }

    @Test
    public void linksAndImagesArePickedFromTheItem() {
        // Two RSS items. The first has a relative image inside a CDATA description. The second has
        // no link, only a guid, and its only image is a media:thumbnail. The second is dated a day
        // earlier.
        parseXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<item><title>Relative image</title><link>http://www.example.com/news/a</link>"
                + "<pubDate>Mon, 14 Dec 2026 09:30:00 +0000</pubDate>"
                + "<description><![CDATA[<p>text</p><img src=\"../img/a.png\"/>]]></description></item>"
                + "<item><title>Thumbnail only</title><guid>http://www.example.com/news/b</guid>"
                + "<pubDate>Sun, 13 Dec 2026 09:30:00 +0000</pubDate><description>plain</description>"
                + "<media:thumbnail url=\"http://www.example.com/img/b.png\"/></item>"
                + "</channel></rss>", "UTF-8", true);
        // An Atom entry with a self link and an alternate link, dated earlier than both RSS items,
        // so it sorts third.
        parseXml("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>Atom entry</title>"
                + "<link rel=\"self\" href=\"http://www.example.com/self\"/>"
                + "<link rel=\"alternate\" href=\"http://www.example.com/page\"/>"
                + "<published>2026-12-12T09:30:00Z</published><content>body</content></entry></feed>", "UTF-8", true);

        List<String[]> entries = storedEntries();
        assertEquals("http://www.example.com/news/a", entries.get(0)[1]);
        // The relative ../img/a.png comes back as an absolute URL under the site root.
        assertEquals("http://www.example.com/img/a.png", entries.get(0)[2]);
        // With no link element, the guid becomes the entry URL.
        assertEquals("http://www.example.com/news/b", entries.get(1)[1]);
        assertEquals("http://www.example.com/img/b.png", entries.get(1)[2]);
        // The thumbnail is also placed at the very start of the stored content as an img tag.
        assertTrue(entries.get(1)[3].startsWith("<img src=\"http://www.example.com/img/b.png\""));
        assertEquals("Atom entry", entries.get(2)[0]);
        // Of the two Atom links, the alternate one is stored, not the self one.
        assertEquals("http://www.example.com/page", entries.get(2)[1]);
    }

    @Test
    public void audioEnclosureBecomesAPlayerAndRdfItemsAreRead() {
        // An RSS 1.0 RDF document: the item sits beside the channel, not inside it, and its date
        // comes from dc:date.
        parseXml("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>RDF</title></channel>"
                + "<item><title>RDF item</title><link>http://www.example.com/rdf/1</link>"
                + "<dc:date>2026-12-14T09:30:00Z</dc:date><description>rdf text</description>"
                + "<enclosure url=\"http://www.example.com/a.mp3\" type=\"audio/mpeg\"/></item></rdf:RDF>", "UTF-8", true);

        String[] entry = storedEntries().get(0);
        assertEquals("RDF item", entry[0]);
        // dc:date is read as ISO 8601 and gives the same millisecond value as the date checks
        // above.
        assertEquals("1797240600000", entry[4]);
        // An audio enclosure is written into the content as an audio element with controls.
        assertTrue(entry[3].contains("<audio controls src=\"http://www.example.com/a.mp3\">"));
    }

    @Test
    public void bothJsonFormsAreStored() throws Exception {
        // A JSON feed with an items array; its image src /i.png has no host and is expected back
        // with the feed's host.
        String feed = "{\"items\":[{\"title\":\"Feed item\",\"updated\":\"2026-12-14T09:30:00Z\","
                + "\"url\":\"http://www.example.com/j/1\",\"content\":\"<p>x</p><img src=\\\"/i.png\\\">\"}]}";
        new FeedParser().parseJson(app, 1, "http://www.example.com/feed.json",
                new ByteArrayInputStream(feed.getBytes("UTF-8")), null, true);

        // The posts form is parsed with use_json_parser switched off. Each post carries a numeric
        // id, a space-separated date and an image array.
        AppLauncher.configure("{\"use_json_parser\": false}");
        String posts = "{\"posts\":[{\"id\":42,\"title\":\"Site post\",\"date\":\"2026-12-13 09:30:00\","
                + "\"content\":\"<p>y</p>\",\"image\":[\"http://www.example.com/p.png\"]}]}";
        // The feed URL is empty here. The entry URL is checked below against
        // AppSettings.getBaseUrl() plus ?p= and the post id, 42.
        new FeedParser().parseJsonObject(app, 1, "", new JSONObject(posts));

        List<String[]> entries = storedEntries();
        // The JSON item is a day newer than the post, so it is row 0.
        assertEquals("Feed item", entries.get(0)[0]);
        assertEquals("http://www.example.com/i.png", entries.get(0)[2]);
        assertEquals("Site post", entries.get(1)[0]);
        assertEquals(AppSettings.getBaseUrl() + "?p=42", entries.get(1)[1]);
        assertTrue(entries.get(1)[3].startsWith("<img src=\"http://www.example.com/p.png\""));
    }

    @Test
    public void undeclaredEncodingIsDetectedAndAnUnknownOneReadAsUtf8() {
        // Non-ASCII text, encoded below as Shift_JIS with no XML declaration, so the parser has
        // only the bytes to find the encoding.
        String text = "\u4eca\u65e5\u306f\u91d1\u66dc\u65e5\u3067\u3059\u3002\u30e9\u30b8\u30aa\u306e\u65b0\u3057\u3044"
                + "\u756a\u7d44\u304c\u59cb\u307e\u308a\u307e\u3059\u3002";
        parseXml("<rss><channel><item><title>\u65b0\u3057\u3044\u756a\u7d44</title>"
                + "<link>http://www.example.com/r/1</link><description>" + text + "</description>"
                + "</item></channel></rss>", "Shift_JIS", true);

        String[] entry = storedEntries().get(0);
        assertEquals("\u65b0\u3057\u3044\u756a\u7d44", entry[0]);
        assertTrue(entry[3].contains(text));

        // The declared encoding is unknown, yet the UTF-8 bytes of the accented title read back
        // intact.
        parseXml("<?xml version=\"1.0\" encoding=\"x-unknown\"?><rss><channel><item><title>Caf\u00e9 opens</title>"
                + "<link>http://www.example.com/r/2</link></item></channel></rss>", "UTF-8", true);
        // Looked up by URL because this item has no date, so its place in the sorted rows depends
        // on whatever date the parser assigns.
        assertEquals("Caf\u00e9 opens", FeedDatabase.getInstance(app).getEntryByUrl("http://www.example.com/r/2").getTitle());
    }
}
