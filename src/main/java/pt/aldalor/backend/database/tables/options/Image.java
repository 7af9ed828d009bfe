package pt.aldalor.backend.database.tables.options;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

/**
 * An image file of the back office. imageFile is the path of a local copy, when one was made;
 * getImageFile gives it as a File, or null. order comes
 * only from JSON and is copied to the link rows (ImageInfo, ImageTag, NewsImageInfo).
 */
@DatabaseTable
public class Image {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String imageUrl;
    @DatabaseField
    private String imageFile;

    private int order;

    public Image() {
    }

    public int getId() { return id; }
    public String getImageUrl() { return imageUrl; }
    public File getImageFile() { return imageFile == null ? null : new File(imageFile); }
    public int getOrder() { return order; }
}
