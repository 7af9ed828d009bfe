/*
 * A link row between an InfoItem and an Image, stored by writeItemToDatabase for each image of an
 * item.
 */
package pt.aldalor.backend.database.tables.options;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * Links an image to its InfoItem, in the image's order.
 */
@DatabaseTable
public class ImageInfo {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private InfoItem infoItem;
    @DatabaseField(foreign = true)
    private Image image;
    @DatabaseField
    private int order;

    public ImageInfo() {
    }

    public ImageInfo(InfoItem infoItem, Image image) {
        this.infoItem = infoItem;
        this.image = image;
        this.order = image.getOrder();
        // Id is item id, underscore, image id, so item 12 with image 7 gives "12_7" and storing
        // the same pair again replaces the row.
        this.id = infoItem.getId() + "_" + image.getId();
    }

    public Image getImage() { return image; }
}
