/*
 * Holds a category's title, auto-update switch and expanded state; id is 0 until setId is called.
 */
package feed.reader.app.model;

/**
 * A row of the category table.
 */
public class Category {

    private int id;
    private String title;
    private boolean autoUpdate;
    private boolean expanded;

    public Category() {
    }

    public Category(String title, boolean autoUpdate, boolean expanded) {
        this.title = title;
        this.autoUpdate = autoUpdate;
        this.expanded = expanded;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
