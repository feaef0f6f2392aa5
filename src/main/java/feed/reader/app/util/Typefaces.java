/*
 * Supplies the typefaces that set read and unread entry rows apart, building each one with
 * Typeface.create on every call.
 */
package feed.reader.app.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typefaces of the entry rows: bold for unread, regular for read entries.
 */
public class Typefaces {

    public static Typeface unreadTitle(Context context) {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    public static Typeface readTitle(Context context) {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    }

    /**
     * Subtitles differ by sans-serif family name rather than by a style flag.
     */
    public static Typeface unreadSubtitle(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface readSubtitle(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
