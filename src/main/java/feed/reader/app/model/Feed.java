/*
 * A plain holder for a feed's settings; the constructor takes everything but id, which stays 0
 * until setId.
 */
package feed.reader.app.model;

/**
 * A row of the feed table.
 */
public class Feed {

    private int id;
    private int categoryId;
    private String title;
    private String url;
    private String siteUrl;
    private boolean autoUpdate;
    private boolean hasIcon;
    private boolean showThumbnails;

    public Feed() {
    }

    public Feed(int categoryId, String title, String url, String siteUrl, boolean autoUpdate, boolean hasIcon,
                boolean showThumbnails) {
        this.categoryId = categoryId;
        this.title = title;
        this.url = url;
        this.siteUrl = siteUrl;
        this.autoUpdate = autoUpdate;
        this.hasIcon = hasIcon;
        this.showThumbnails = showThumbnails;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The address InstantSyncJob downloads; the same string is also passed to the parser as the
     * feed's URL.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * siteUrl is stored apart from url; only url is fetched in the sync job.
     */
    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public void setHasIcon(boolean hasIcon) {
        this.hasIcon = hasIcon;
    }

    public void setShowThumbnails(boolean showThumbnails) {
        this.showThumbnails = showThumbnails;
    }
}
