/*
 * A plain data holder for an entry, where id stays 0 until setId. The two constructors fill
 * different field sets.
 */
package feed.reader.app.model;

/**
 * One entry of a feed, as stored in the entries table.
 */
public class Article {

    private int id;
    private int feedId;
    private int categoryId;
    private String title;
    private String author;
    private String date;
    /**
     * Kept beside the text date; the class doesn't derive one from the other, so whoever builds an
     * Article must fill both.
     */
    private long dateMillis;
    private String url;
    private String imageUrl;
    private String content;
    private String excerpt;
    private boolean unread;
    private boolean bookmark;

    public Article() {
    }

    /**
     * Leaves author, date, content and excerpt null and dateMillis 0.
     */
    public Article(int feedId, int categoryId, String title, String url, String imageUrl, boolean unread, boolean bookmark) {
        this.feedId = feedId;
        this.categoryId = categoryId;
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
        this.unread = unread;
        this.bookmark = bookmark;
    }

    /**
     * unread and bookmark start false here; setUnread and setBookmark change them later.
     */
    public Article(int feedId, int categoryId, String title, String author, String date, long dateMillis, String url,
                   String imageUrl, String content, String excerpt) {
        this.feedId = feedId;
        this.categoryId = categoryId;
        this.title = title;
        this.author = author;
        this.date = date;
        this.dateMillis = dateMillis;
        this.url = url;
        this.imageUrl = imageUrl;
        this.content = content;
        this.excerpt = excerpt;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFeedId() {
        return feedId;
    }

    public void setFeedId(int feedId) {
        this.feedId = feedId;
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
     * author, date, dateMillis, content and excerpt have no setters, so only the second
     * constructor sets them.
     */
    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getContent() {
        return content;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }
}
