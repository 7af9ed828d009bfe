/*
 * A link row between a NewsItem and an Image; both foreign fields are stored by ORMLite as the id
 * of the object.
 */
package pt.aldalor.backend.database.tables.options;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.NewsItem;

/**
 * Links an image to its NewsItem, in the image's order.
 */
@DatabaseTable
public class NewsImageInfo {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private NewsItem newsItem;
    @DatabaseField(foreign = true)
    private Image image;
    @DatabaseField
    private int order;

    public NewsImageInfo() {
    }

    public NewsImageInfo(NewsItem newsItem, Image image) {
        this.newsItem = newsItem;
        this.image = image;
        // Copied here because Image.order is not a column and would be lost once the image is
        // stored.
        this.order = image.getOrder();
        this.id = newsItem.getId() + "_" + image.getId();
    }

    public Image getImage() { return image; }
}
