/*
 * Wraps a single detection: setData stores the array by reference, and detect runs a fresh
 * CharsetDetector over it, so setData must come first.
 */
package feed.reader.app.parser;

import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;

/**
 * Guesses the charset of a document that declares none, with Android's ICU CharsetDetector.
 */
public class EncodingDetector {

    private byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * The best match, or null when nothing matches.
     */
    public DetectionResult detect() {
        CharsetDetector detector = new CharsetDetector();
        detector.setText(data);
        // Null when ICU finds no match, so callers must check before reading the encoding.
        CharsetMatch match = detector.detect();
        return match != null ? new DetectionResult(match.getName(), match.getConfidence()) : null;
    }
}
