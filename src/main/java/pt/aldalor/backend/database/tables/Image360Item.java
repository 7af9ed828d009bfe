/*
 * Rows built by Gson from the back office answer and stored by ORMLite; BackOffice.getFiles
 * empties the table and recreates each row on every call.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A 360 file of the back office: url is the panorama, imageUrl its preview.
 */
@DatabaseTable
public class Image360Item {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String url;
    @DatabaseField
    private String imageUrl;
    /**
     * Stored in column order_value; null when the JSON has none.
     */
    @DatabaseField(columnName = "order_value")
    private Integer orderValue;

    public Image360Item() {
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getImageUrl() { return imageUrl; }
}
