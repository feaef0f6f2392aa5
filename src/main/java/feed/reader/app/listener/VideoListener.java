/*
 * Callbacks from a video list: a tap passes the video id, and the context-menu callback also
 * passes the title and thumbnail URL.
 */
package feed.reader.app.listener;

public interface VideoListener {

    void onVideoClick(String videoId);

    void onVideoContextMenu(String videoId, String title, String thumbnailUrl);
}
