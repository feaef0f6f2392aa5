/*
 * A plain holder for a tab's settings, with id left 0 until setId.
 */
package feed.reader.app.model;

/**
 * A YouTube channel or playlist shown as a tab; uniqueId is its YouTube id.
 */
public class YouTubeType {

    private int id;
    private String uniqueId;
    private String title;
    private boolean channel;
    private boolean notify;
    private int order;

    public YouTubeType() {
    }

    /**
     * Takes everything but id; channel chooses between the two kinds of tab the class stands for.
     */
    public YouTubeType(String uniqueId, String title, boolean channel, boolean notify, int order) {
        this.uniqueId = uniqueId;
        this.title = title;
        this.channel = channel;
        this.notify = notify;
        this.order = order;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChannel() {
        return channel;
    }

    public void setChannel(boolean channel) {
        this.channel = channel;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
