/*
 * An immutable pair returned by EncodingDetector.detect, built from an ICU match's name and
 * confidence.
 */
package feed.reader.app.parser;

/**
 * A charset guess: its name and the detector's confidence from 0 to 100.
 */
public class DetectionResult {

    private final String encoding;
    private final int confidence;

    public DetectionResult(String encoding, int confidence) {
        this.encoding = encoding;
        this.confidence = confidence;
    }

    public String getEncoding() {
        return encoding;
    }

    public int getConfidence() {
        return confidence;
    }
}
