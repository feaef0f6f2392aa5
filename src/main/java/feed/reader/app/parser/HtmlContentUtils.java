/*
 * Static helpers for jsoup elements. cleanBody strips tags in place. The two image finders return
 * one absolute URL or an empty string. getEnclosureHtml builds HTML for media files. The finders
 * fall back to the URL as written when there is no base or it can't be parsed.
 */
package feed.reader.app.parser;

import android.text.TextUtils;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.net.URI;

/**
 * Helpers for the HTML that the feed parser stores: cleaning, picking the entry's image and
 * turning enclosures into HTML.
 */
public class HtmlContentUtils {

    /**
     * Removes scripts, styles, frames and forms, which an entry page doesn't show.
     */
    public static Element cleanBody(Element body) {
        // Removes the matching elements from the tree itself; the returned element is the same
        // object, for chaining.
        body.select("script, style, iframe, frame, object, embed, form, noscript").remove();
        return body;
    }

    /**
     * The first image with a source, made absolute against the entry's link; "" when none.
     */
    public static String findFirstImage(Elements images, String baseUrl) {
        for (Element image : images) {
            // Whitespace-only src values count as missing, so that image is passed over for the
            // next one.
            String src = image.attr("src").trim();
            if (!TextUtils.isEmpty(src)) {
                return resolve(baseUrl, src);
            }
        }
        return "";
    }

    /**
     * An image that the item names outside its content: media:content, media:thumbnail or an
     * image enclosure; "" when none.
     */
    public static String findImageInElement(Element item, String baseUrl) {
        // media|content is jsoup's syntax for the namespaced media:content tag; [url] skips
        // elements without that attribute.
        for (Element media : item.select("media|content[url], media|thumbnail[url], enclosure[url]")) {
            String type = media.attr("type");
            String medium = media.attr("medium");
            // Example: an enclosure of type audio/mpeg is skipped, a media:content with medium
            // image is taken, and a media:thumbnail is taken whatever its attributes; the first
            // match in document order wins.
            boolean image = media.tagName().equals("media:thumbnail") || type.startsWith("image")
                    || medium.equals("image");
            if (image) {
                return resolve(baseUrl, media.attr("url").trim());
            }
        }
        return "";
    }

    public static String buildImageTag(String imageUrl) {
        return "<img src=\"" + imageUrl + "\" />";
    }

    /**
     * Audio and video enclosures become players with a link to the file; "" when the item has
     * none.
     */
    public static String getEnclosureHtml(Element item) {
        StringBuilder html = new StringBuilder();
        for (Element enclosure : item.select("enclosure[url]")) {
            String url = enclosure.attr("url").trim();
            String type = enclosure.attr("type");
            if (type.startsWith("audio")) {
                html.append("<p><audio controls src=\"").append(url).append("\"></audio></p>");
            } else if (type.startsWith("video")) {
                html.append("<p><video controls src=\"").append(url).append("\"></video></p>");
            } else {
                // Other types, such as images, add neither a player nor a link.
                continue;
            }
            html.append("<p><a href=\"").append(url).append("\">").append(url).append("</a></p>");
        }
        return html.toString();
    }

    private static String resolve(String baseUrl, String url) {
        try {
            if (!TextUtils.isEmpty(baseUrl)) {
                // Example: base .../blog/post.html with img/a.jpg gives .../blog/img/a.jpg; an
                // absolute url comes back unchanged.
                return new URI(baseUrl).resolve(url).toString();
            }
        } catch (Exception ignored) {
        }
        // Reached with an empty base or when parsing or resolving throws; the url is returned as
        // given.
        return url;
    }
}
