/*
 * Apart from id, which setId fills later, every field comes only through the full constructor and
 * has no setter.
 */
package feed.reader.app.model;

/**
 * A video of a YouTube channel or playlist tab, as stored in the youtube_video table.
 */
public class VideoItem {

    private int id;
    private int typeId;
    private String videoId;
    private String title;
    private String channelTitle;
    /**
     * date is text and dateMillis a number, both passed in separately; nothing here keeps them in
     * step.
     */
    private String date;
    private long dateMillis;
    /**
     * duration and views are Strings, so this class does no number formatting or arithmetic on
     * them.
     */
    private String duration;
    private String views;
    private String thumbnailUrl;

    /**
     * Leaves every field null or 0.
     */
    public VideoItem() {
    }

    public VideoItem(int typeId, String videoId, String title, String channelTitle, String date, long dateMillis,
                     String duration, String views, String thumbnailUrl) {
        this.typeId = typeId;
        this.videoId = videoId;
        this.title = title;
        this.channelTitle = channelTitle;
        this.date = date;
        this.dateMillis = dateMillis;
        this.duration = duration;
        this.views = views;
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public String getDate() {
        return date;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public String getDuration() {
        return duration;
    }

    public String getViews() {
        return views;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
