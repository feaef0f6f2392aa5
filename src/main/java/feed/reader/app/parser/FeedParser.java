/*
 * Turns RSS, RDF and Atom-style XML feeds and two JSON layouts into Article records, and stores
 * each one through FeedDatabase. The public entry points parseXml, parseJson and parseJsonObject
 * decode the input into a jsoup Document or a JSONObject and pick the item loop for its format.
 * Each loop pulls out the title, date text and parsed timestamp, author, link, cleaned HTML body,
 * category id, image and summary, then hands the Article to saveArticle. The category id starts as
 * the feed id and is replaced when a feed category name equals a stored category title, ignoring
 * case. Exceptions are caught per item, so one broken entry does not stop the rest from being
 * stored.
 */
package feed.reader.app.parser;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import timber.log.Timber;
import feed.reader.app.AppSettings;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.model.Article;
import feed.reader.app.model.Category;
import feed.reader.app.util.DateFormatter;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * The class has no fields, so separate calls share no state except the database reached through
 * FeedDatabase.getInstance.
 */
public class FeedParser {

    /**
     * Извлечение даты публикации материала из предложенных вариантов :
     * <pubDate>, <dc|date>, <published>, <updated>, <atom|updated>, <atom|published>, <a10|updated>, <date>, <publishedDate>
     */
    private String getPubDate(int feedId, Element element) {
        // The candidate tags are tried in a fixed order and the first non-empty text wins, so a
        // pubDate hides a dc:date on the same item; the namespaced forms use jsoup's "prefix|name"
        // selector syntax to match tags such as "dc:date".
        String pubDate = findTagText(feedId, element, "pubDate");
        if (TextUtils.isEmpty(pubDate)) {
            pubDate = findTagText(feedId, element, "dc|date");
            if (TextUtils.isEmpty(pubDate)) {
                pubDate = findTagText(feedId, element, "published");
                if (TextUtils.isEmpty(pubDate)) {
                    pubDate = findTagText(feedId, element, "updated");
                    if (TextUtils.isEmpty(pubDate)) {
                        pubDate = findTagText(feedId, element, "atom|updated");
                        if (TextUtils.isEmpty(pubDate)) {
                            pubDate = findTagText(feedId, element, "atom|published");
                            if (TextUtils.isEmpty(pubDate)) {
                                pubDate = findTagText(feedId, element, "a10|updated");
                                if (TextUtils.isEmpty(pubDate)) {
                                    pubDate = findTagText(feedId, element, "date");
                                    if (TextUtils.isEmpty(pubDate)) {
                                        pubDate = findTagText(feedId, element, "publishedDate");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // An empty string here means no candidate tag was found, and callers then keep the
        // timestamp at 0.
        return pubDate;
    }

    /**
     * Returns the text of the first match that is a direct child of element, compared by tag name,
     * so a nested tag such as an author's own name or a source block's title is skipped; any
     * exception in the selection gives "" the same way as no match.
     */
    private String findTagText(int feedId, Element element, String tagName) {
        try {
            // select searches all descendants, which is why the loop below filters by parent.
            Elements elements = element.select(tagName);
            if (!elements.isEmpty()) {
                for (Element item : elements) {
                    if (item != null && item.parent().tagName().equals(element.tagName())) {
                        return item.text();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The flag is true for RSS channel items and RDF or feed items, and false only for feed
     * entries, as decided in parseXmlDocument; it picks dc:creator or the Atom author/name
     * structure.
     */
    private String getAuthor(int feedId, Element element, boolean xmlTypeAtom) {
        String author = "";

        if (xmlTypeAtom) {
            author = findTagText(feedId, element, "dc|creator");
        } else {
            // getElementsByTag searches every descendant, so the first author element anywhere
            // inside the item is used, not only a direct child.
            Element authorElement = element.getElementsByTag("author").first();
            if (authorElement != null) {
                Element name = authorElement.getElementsByTag("name").first();
                if (name != null) {
                    author = name.text();
                }
            }
        }

        // When the format-specific lookup yields nothing, the plain text of a direct author child
        // is used, for example an RSS author holding an address string.
        return TextUtils.isEmpty(author) ? findTagText(feedId, element, "author") : author;
    }

    /**
     * Decodes the buffered bytes with the detected charset when the detection is confident enough, otherwise as UTF-8.
     */
    private String decodeWithDetectedEncoding(ByteArrayOutputStream baos, String feedUrl) throws IOException {
        // Any failure here, including a charset name that Java does not support, is logged and
        // falls through to the UTF-8 decode below.
        try {
            EncodingDetector encodingDetector = new EncodingDetector();

            encodingDetector.setData(baos.toByteArray());
            DetectionResult detect = encodingDetector.detect();

            // Detection results below a confidence of 85 are not trusted and lead to UTF-8
            // decoding instead.
            if (detect != null && detect.getConfidence() >= 85) {
                // The detected name is trimmed because new String rejects a charset name that
                // carries surrounding whitespace.
                String encoding =  detect.getEncoding().trim();
                String content = new String(baos.toByteArray(), encoding);
                return IOUtils.toString(new StringReader(content));
            }
        } catch (Exception ex) {
            Timber.e("detectEncoding() error= %s feedUrl= %s", ex.getMessage(), feedUrl);
        }
        String content = new String(baos.toByteArray(), "UTF-8");
        return IOUtils.toString(new StringReader(content));
    }

    /**
     * Транскодирование содержимого (по кодировке) для корректного преобразования строки
     */
    private String reEncodeStream(InputStream is, String feedUrl) throws IOException {
        // The whole stream is buffered so the same bytes can be scanned for a declaration and then
        // decoded more than once.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {

            byte[] byteBuf = new byte[4096];
            int len;
            // Reading stops when read returns 0 or -1; each chunk is at most 4096 bytes.
            while ((len = is.read(byteBuf)) > 0) {
                baos.write(byteBuf, 0, len);
            }

            // This decode uses the platform default charset and serves only to find the ASCII
            // encoding declaration in the XML prolog.
            String content = baos.toString();

            String encoding = null;
            // Only the first occurrence of encoding=" is used. Example: in <?xml version="1.0"
            // encoding="UTF-8"?> the match is at 20, the value starts at 30 (10 being the length
            // of the searched text) and the closing quote is found at 35, giving "UTF-8".
            int encIdx = !TextUtils.isEmpty(content) ? content.indexOf("encoding=\"") : -1;
            if (encIdx > -1) {
                // If no closing quote follows, indexOf returns -1, substring throws, and the catch
                // block below decodes the buffered bytes as UTF-8.
                encoding = content.substring(encIdx + 10, content.indexOf('"', encIdx + 11));
            } else {
                // The same declaration written with single quotes is searched for only when no
                // double-quoted one exists.
                encIdx = !TextUtils.isEmpty(content) ? content.indexOf("encoding='") : -1;
                if (encIdx > -1) {
                    encoding = content.substring(encIdx + 10, content.indexOf("'", encIdx + 11));
                }
            }

            if (!TextUtils.isEmpty(encoding)) {
                // A declared charset is preferred over detection; an unsupported name throws and
                // ends in the UTF-8 fallback of the catch block.
                return IOUtils.toString(new StringReader(new String(baos.toByteArray(), encoding)));
            } else {
                return decodeWithDetectedEncoding(baos, feedUrl);
            }
        } catch (Exception ex) {
            Timber.e("reEncodeInputStream() error= %s feedUrl= %s", ex.getMessage(), feedUrl);
            // The bytes already read, e.g. all of them when the declared charset is unknown, are
            // decoded as UTF-8.
            return baos.toString("UTF-8");
        }
    }

    /**
     * Builds the plain-text preview stored with each article; empty or null content gives "".
     */
    private String makeSummary(String content) {
        String summary = "";
        if (!TextUtils.isEmpty(content)) {
            try {
                // Only the first 2048 characters of markup are parsed, so the summary comes from
                // the start of the body and can cut a tag in half, which the HTML parser
                // tolerates.
                if (content.length() > 2048) {
                    content = content.substring(0, 2048);
                }
                summary = Jsoup.parse(content, "", Parser.htmlParser()).text();
                try {
                    // Text longer than 156 characters is cut to 156 and an ellipsis is added; for
                    // example 300 characters of text become 157.
                    if (summary.length() > 156) {
                        summary = summary.substring(0, 156) + "\u2026";
                    }
                } catch (Exception exx) {
                }
            } catch (Exception ex) {
            }
        }
        return summary;
    }

    /**
     * Получение всех атрибутов Xml документа и преобразование в модель Article
     */
    private void parseItems(Context context, int feedId, Elements elements, boolean xmlTypeAtom) {
        // Each item is handled inside its own try, so an exception in one entry skips only that
        // entry.
        for (Element item : elements) {
            try {
                String title = findTagText(feedId, item, "title");
                String pubDateText = getPubDate(feedId, item);
                long pubDate = 0;
                if (!TextUtils.isEmpty(pubDateText)) {
                    // DateFormatter.parse turns the raw text into the stored timestamp; the raw
                    // text is kept alongside it in the Article.
                    pubDate = DateFormatter.parse(pubDateText, false);
                }
                String author = getAuthor(feedId, item, xmlTypeAtom);
                String url = getLink(feedId, item, xmlTypeAtom);
                // The content is parsed as an HTML fragment and its body cleaned before
                // serialising, so contribute holds body HTML and not the raw feed text.
                Element body = HtmlContentUtils.cleanBody(Jsoup.parse(getContent(feedId, item, xmlTypeAtom), "", Parser.htmlParser()).body());
                String contribute = body.html();

                // The feed id serves as the category id unless a term matches below.
                int categoryId = feedId;
                // Only category elements that carry a term attribute (Atom style) are considered,
                // and only those that are direct children of the item.
                Elements catElements = item.select("category[term]");
                if (!catElements.isEmpty()) {
                    for (Element catElement : catElements) {
                        if (catElement != null && catElement.parent().tagName().equals(item.tagName())) {

                            // The full category list is queried again for every matching category
                            // element.
                            List<Category> categories = FeedDatabase.getInstance(context).getCategoriesByQuery("SELECT * FROM category");
                            if (categories != null && !categories.isEmpty()) {
                                for (Category category : categories) {
                                    String categoryName = catElement.attr("term");
                                    // The inner loop stops at the first stored title that matches,
                                    // but the outer loop continues, so when several terms match,
                                    // the last matching term decides the category.
                                    if (categoryName.equalsIgnoreCase(category.getTitle())) {
                                        categoryId = category.getId();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // The first image inside the cleaned body is tried first, with the item link
                // passed along to findFirstImage.
                String imageUrl = HtmlContentUtils.findFirstImage(body.select("img"), url);

                if (TextUtils.isEmpty(imageUrl)) {
                    try {
                        // Otherwise an image is looked for in the raw item, for example media
                        // tags, and when one is found an image tag is put in front of the content
                        // so the stored HTML shows it too.
                        imageUrl = HtmlContentUtils.findImageInElement(item, url);
                        if (!TextUtils.isEmpty(imageUrl)) {
                            contribute = HtmlContentUtils.buildImageTag(imageUrl) + contribute;
                        }
                    } catch (Exception ex) {
                    }
                }

                // An item with neither title nor content is dropped; either one alone is enough to
                // store it.
                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(contribute)) {
                    saveArticle(context, new Article(feedId, categoryId, title, author, pubDateText, pubDate, url, imageUrl,
                            contribute, makeSummary(contribute)));
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * A null article is ignored; everything else goes to the database through insertEntry.
     */
    private void saveArticle(Context context, Article article) {
        if (article == null) {
            return;
        }

        // FeedDatabase.getInstance is asked for the database on every save and is not cached in
        // this class.
        FeedDatabase db = FeedDatabase.getInstance(context);
        db.insertEntry(context, article);
    }

    /**
     * Получение всех атрибутов Json документа и преобразование в модель Article
     */
    private void parseJsonFeedItems(Context context, JSONObject jsonObject, int feedId, String feedUrl) {
        try {
            // Expects a top-level "items" array; if it is missing, getJSONArray throws and the
            // outer catch ends the parse with nothing stored.
            JSONArray feedItems = jsonObject.getJSONArray("items");

            for (int i = 0; i < feedItems.length(); i++) {
                try {
                    JSONObject item = feedItems.getJSONObject(i);

                    String title = "";
                    // isNull is checked before each getString, so missing and JSON-null fields
                    // both stay "" instead of throwing.
                    if (!item.isNull("title")) {
                        title = item.getString("title");
                    }

                    String pubDateText = "";
                    // "updated" takes priority and "published" is read only when no updated value
                    // is present.
                    if (!item.isNull("updated")) {
                        pubDateText = item.getString("updated");
                    }
                    if (TextUtils.isEmpty(pubDateText) && !item.isNull("published")) {
                        pubDateText = item.getString("published");
                    }
                    long pubDate = 0;
                    if (!TextUtils.isEmpty(pubDateText)) {
                        pubDate = DateFormatter.parse(pubDateText, false);
                    }

                    String author = "";
                    if (!item.isNull("author")) {
                        // The author is expected as an object with a displayName; an author given
                        // as a plain string makes getJSONObject throw and skips the whole item.
                        JSONObject authorItem = item.getJSONObject("author");
                        if (!authorItem.isNull("displayName")) {
                            author = authorItem.getString("displayName");
                        }
                    }

                    String url = "";
                    if (!item.isNull("url")) {
                        url = item.getString("url");
                    }

                    String content = "";
                    if (!item.isNull("content")) {
                        content = item.getString("content");
                    }
                    Element body = HtmlContentUtils.cleanBody(Jsoup.parse(content, "", Parser.htmlParser()).body());
                    String contribute = body.html();

                    int categoryId = feedId;
                    // Labels are a string array; like the XML path, the last label that matches a
                    // stored category title decides the category id.
                    if (!item.isNull("labels")) {
                        JSONArray catElements = item.getJSONArray("labels");
                        for (int j = 0; j < catElements.length(); j++) {
                            String label = catElements.getString(j);

                            List<Category> categories = FeedDatabase.getInstance(context).getCategoriesByQuery("SELECT * FROM category");
                            if (categories != null && !categories.isEmpty()) {
                                for (Category category : categories) {
                                    if (label.equalsIgnoreCase(category.getTitle())) {
                                        categoryId = category.getId();
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // In this format the image comes only from the first img in the body, and no
                    // image tag is prepended.
                    String imageUrl = HtmlContentUtils.findFirstImage(body.select("img"), url);
                    if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(contribute)) {
                        saveArticle(context, new Article(feedId, categoryId, title, author, pubDateText, pubDate, url, imageUrl,
                                contribute, makeSummary(contribute)));
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Выборка и парсинг источников
     */
    private void parseXmlDocument(Context context, Document document, int feedId, String feedUrl) {
        try {
            // The document is tried in this order: channel/item, feed/entry, rdf:RDF/item, then
            // feed/item; the first that yields any items wins.
            String parseElement = "channel";

            // Stays true for every layout except feed/entry, and it steers how author, link and
            // content are read.
            boolean xmlTypeAtom = true;
            Elements rootElements = document.select(parseElement);
            // select("item") matches items at any depth under the channel, not only its direct
            // children.
            Elements elements = rootElements.select("item");
            if (elements.isEmpty()) {
                parseElement = "feed";
                rootElements = document.select(parseElement);
                elements = rootElements.select("entry");

                if (!elements.isEmpty()) {
                    xmlTypeAtom = false;
                } else {
                    parseElement = "rdf|rdf";
                    rootElements = document.select(parseElement);
                    elements = rootElements.select("item");
                    if (elements.isEmpty()) {
                        parseElement = "feed";
                        rootElements = document.select(parseElement);
                        elements = rootElements.select("item");
                    }
                }
            }

            if (!elements.isEmpty()) {
                parseItems(context, feedId, elements, xmlTypeAtom);
            } else {
                // This is only a debug log; a feed without recognised items leaves the database
                // unchanged.
                Timber.d("parseDocXmlElements() error= %s feedUrl= %s", "channelItems, feedEntries, rdfItems & feedItems not found.", feedUrl);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Tries the format-specific link first, then feedburner:origLink, then a guid or id that looks
     * like an http or https URL.
     */
    private String getLink(int feedId, Element item, boolean xmlTypeAtom) {
        String url = "";
        if (xmlTypeAtom) {
            // For RSS-style items the link is the text of the direct link child, not an attribute.
            url = findTagText(feedId, item, "link");
        } else {
            // Atom entries may carry several link elements, so rel=alternate is preferred, then
            // type=text/html, then any link with an href; a later selector is tried only when the
            // earlier one matches nothing at all.
            Elements linkElements = item.select("link[rel=alternate]");
            if (linkElements.isEmpty()) {
                linkElements = item.select("link[type=text/html]");
                if (linkElements.isEmpty()) {
                    linkElements = item.select("link[href]");
                }
            }
            if (!linkElements.isEmpty()) {
                for (Element link : linkElements) {
                    // Only a link that is a direct child of the entry is used, and the first one
                    // found wins.
                    if (link != null && link.parent().tagName().equals(item.tagName())) {
                        url = link.attr("href");
                        break;
                    }
                }
            }
        }

        if (TextUtils.isEmpty(url)) {
            url = findTagText(feedId, item, "feedburner|origLink");
            if (TextUtils.isEmpty(url)) {
                try {
                    // The guid is preferred to the id, and either is accepted only when it has the
                    // shape of a web URL.
                    String link = findTagText(feedId, item, "guid");
                    if (TextUtils.isEmpty(link)) {
                        link = findTagText(feedId, item, "id");
                    }

                    if (link.matches("^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*")) {
                        url = link;
                    }
                } catch (Exception ex) {
                }
            }
        }

        return url;
    }

    /**
     * Получение всех атрибутов Json документа и преобразование в модель Article
     */
    private void parseJsonPostItems(Context context, JSONObject jsonObject, int feedId, String feedUrl) {
        try {
            // Expects a top-level "posts" array; without it the outer catch ends the parse with
            // nothing stored.
            JSONArray fullNews = jsonObject.getJSONArray("posts");

            for (int i = 0; i < fullNews.length(); i++) {
                try {
                    JSONObject item = fullNews.getJSONObject(i);

                    String link = "";
                    if (!item.isNull("id")) {
                        // The numeric post id is kept as text to build a fallback link when the
                        // post has no url.
                        link = String.valueOf(item.getInt("id"));
                    }

                    String title = "";
                    if (!item.isNull("title")) {
                        title = item.getString("title");
                    }

                    String pubDateText = "";
                    if (!item.isNull("date")) {
                        pubDateText = item.getString("date");
                    }

                    // "date" takes priority and "modified" is read only when date is absent or
                    // empty.
                    if (TextUtils.isEmpty(pubDateText) && !item.isNull("modified")) {
                        pubDateText = item.getString("modified");
                    }

                    long pubDate = 0;
                    if (!TextUtils.isEmpty(pubDateText)) {
                        pubDate = DateFormatter.parse(pubDateText, false);
                    }

                    String author = "";
                    if (!item.isNull("author")) {
                        JSONObject authorItem = item.getJSONObject("author");
                        if (!authorItem.isNull("name")) {
                            author = authorItem.getString("name");
                        }
                    }

                    String url = "";
                    if (!item.isNull("url")) {
                        url = item.getString("url");
                    }
                    if (TextUtils.isEmpty(url)) {
                        // Without a url, the link becomes the configured base URL followed by
                        // "?p=" and the id, e.g. "?p=42" for id 42, or just "?p=" when the post
                        // had no id.
                        url = String.format(AppSettings.getBaseUrl() + "?p=%s", link);
                    }

                    String content = "";
                    if (!item.isNull("content")) {
                        content = item.getString("content");
                    }
                    Element body = HtmlContentUtils.cleanBody(Jsoup.parse(content, "", Parser.htmlParser()).body());
                    String contribute = body.html();

                    int categoryId = feedId;
                    // Categories here are objects with a title; the last one whose title matches a
                    // stored category sets the id.
                    if (!item.isNull("categories")) {
                        JSONArray catElements = item.getJSONArray("categories");
                        for (int j = 0; j < catElements.length(); j++) {
                            JSONObject catItem = catElements.getJSONObject(j);

                            if (!catItem.isNull("title")) {
                                String catTitle = catItem.getString("title");

                                List<Category> categories = FeedDatabase.getInstance(context).getCategoriesByQuery("SELECT * FROM category");
                                if (categories != null && !categories.isEmpty()) {
                                    for (Category category : categories) {
                                        if (catTitle.equalsIgnoreCase(category.getTitle())) {
                                            categoryId = category.getId();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    String imageUrl = "";
                    // An explicit "image" array is used first and only its first entry is taken.
                    if (!item.isNull("image")) {
                        JSONArray imageItems = item.getJSONArray("image");
                        if (imageItems.length() > 0) {
                            imageUrl = imageItems.getString(0);
                        }
                    }

                    if (TextUtils.isEmpty(imageUrl)) {
                        try {
                            // Falls back to the url of the first attachment; a missing array or an
                            // empty one throws and is ignored, leaving imageUrl empty.
                            JSONArray attItems = item.getJSONArray("attachments");
                            imageUrl = attItems.getJSONObject(0).getString("url");
                        } catch (Exception ex) {
                        }
                    }

                    Elements imgElements = body.select("img");
                    if (TextUtils.isEmpty(imageUrl)) {
                        // With no image from the JSON fields, the first img in the body is used
                        // and the content is left as it is.
                        imageUrl = HtmlContentUtils.findFirstImage(imgElements, url);
                    } else {
                        // Prepend the image unless the content already shows it
                        Elements imageElements = body.select("img[src*=" + imageUrl + "]");
                        // The image tag is prepended when the body has no images or none whose src
                        // contains the chosen URL, so a picture already in the content is not
                        // shown twice.
                        if (imgElements.isEmpty() || imageElements.isEmpty()) {
                            contribute = HtmlContentUtils.buildImageTag(imageUrl) + contribute;
                        }
                    }

                    if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(contribute)) {
                        saveArticle(context, new Article(feedId, categoryId, title, author, pubDateText, pubDate, url, imageUrl,
                                contribute, makeSummary(contribute)));
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A full-text tag wins over the encoded content, which in turn wins over the short description
     * or summary; RSS-style items use content:encoded and description, feed entries use content
     * and summary.
     */
    private String getContent(int feedId, Element item, boolean xmlTypeAtom) {
        String content = findTagText(feedId, item, "fulltext");
        if (TextUtils.isEmpty(content)) {
            content = findTagText(feedId, item, xmlTypeAtom ? "content|encoded" : "content");
            if (TextUtils.isEmpty(content)) {
                content = findTagText(feedId, item, xmlTypeAtom ? "description" : "summary");
            }
        }
        // Enclosure markup from the item is always appended, so an item with no text content still
        // yields its enclosure HTML.
        return content + HtmlContentUtils.getEnclosureHtml(item);
    }

    /**
     * Чтение потока Json, создание JSONObject и последующий вызов парсера атрибутов статьи
     */
    public void parseJson(Context context, final int feedId, String feedUrl, InputStream inputStream, String encoding, boolean forcedEncoding) {
        if (inputStream == null) {
            return;
        }
        try {
            String jsonText;
            // With forcedEncoding the encoding argument is ignored and the JSON is always read as
            // UTF-8.
            if (forcedEncoding) {
                jsonText = IOUtils.toString(inputStream, "UTF-8");
            } else {
                jsonText = IOUtils.toString(inputStream, encoding);
            }

            JSONObject jsonObject = new JSONObject(jsonText);
            // The AppSettings switch chooses between the "items" layout and the "posts" layout;
            // both store articles through the same saveArticle.
            if (AppSettings.isUseJsonParser()) {
                parseJsonFeedItems(context, jsonObject, feedId, feedUrl);
            } else {
                parseJsonPostItems(context, jsonObject, feedId, feedUrl);
            }
        } catch (Exception ex) {
            // A decoding or JSON syntax error is logged here and nothing is stored for this feed.
            Timber.e("parseJson() error= %s feedUrl= %s", ex.getMessage(), feedUrl);
        }
    }

    /**
     * Same dispatch as parseJson for a JSONObject the caller has already parsed, so no charset
     * handling is needed.
     */
    public void parseJsonObject(Context context, int feedId, String feedUrl, JSONObject jsonObject) {
        try {
            if (AppSettings.isUseJsonParser()) {
                parseJsonFeedItems(context, jsonObject, feedId, feedUrl);
            } else {
                parseJsonPostItems(context, jsonObject, feedId, feedUrl);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Непосредственно парсер Xml документа
     */
    public void parseXml(Context context, final int feedId, String feedUrl, InputStream stream, String encoding, boolean forcedEncoding) {
        if (stream == null) {
            return;
        }
        try {
            Document document;
            // With forcedEncoding the bytes are decoded here, from the XML declaration or by
            // detection, before parsing; otherwise jsoup decodes the stream with the charset name
            // the caller passes.
            if (forcedEncoding) {
                String content = reEncodeStream(stream, feedUrl);
                if (TextUtils.isEmpty(content)) {
                    // When decoding produced no text, the stream is read once more as UTF-8.
                    content = IOUtils.toString(stream, "UTF-8");
                }
                // The XML parser keeps tag case and namespace prefixes, which the camel-case and
                // "prefix|name" selectors used for items and fields rely on.
                document = Jsoup.parse(content, "", Parser.xmlParser());
            } else {
                document = Jsoup.parse(stream, encoding, "", Parser.xmlParser());
            }
            parseXmlDocument(context, document, feedId, feedUrl);
        } catch (Exception ex) {
            // Parse failures are only logged; the item loops catch their own exceptions, so errors
            // reaching this point come from reading or parsing the input.
            Timber.e("parseXml() error= %s feedUrl= %s", ex.getMessage(), feedUrl);
        }
    }
}
