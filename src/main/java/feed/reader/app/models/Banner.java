/*
 * A bean with only a no-argument constructor and setters, so all three fields are null until set;
 * BannerPagerAdapter hides the name view when name is empty or null.
 */
package feed.reader.app.models;

/**
 * A header banner: an image that opens its url when clicked.
 */
public class Banner {

    private String name;
    private String image;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
