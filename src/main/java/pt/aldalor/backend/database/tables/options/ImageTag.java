/*
 * A link row between a Tag and an Image, written by BackOffice.getTags for each image of a tag.
 */
package pt.aldalor.backend.database.tables.options;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links an image to its Tag, in the image's order.
 */
@DatabaseTable
public class ImageTag {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private Tag tag;
    @DatabaseField(foreign = true)
    private Image image;
    @DatabaseField
    private int order;

    public ImageTag() {
    }

    public ImageTag(Tag tag, Image image) {
        this.tag = tag;
        this.image = image;
        this.order = image.getOrder();
        // Tag 3 with image 7 gives "3_7", so a repeated sync replaces rather than duplicates.
        this.id = tag.getId() + "_" + image.getId();
    }

    public Image getImage() { return image; }
}
