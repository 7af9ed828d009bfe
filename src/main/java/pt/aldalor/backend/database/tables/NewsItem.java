/*
 * A news entry as Gson reads it and ORMLite stores it; only id, title, htmlEditor and orderValue
 * are columns.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.backend.database.tables.options.Image;

/**
 * A news entry. images comes only from JSON; the rows are linked through NewsImageInfo.
 */
@DatabaseTable
public class NewsItem {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String htmlEditor;
    @DatabaseField
    private Integer orderValue;

    private List<Image> images;

    public NewsItem() {
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getHtmlEditor() { return htmlEditor; }
    public Integer getOrderValue() { return orderValue; }

    /**
     * Never returns null: with no images a new empty list is returned, so adding to it changes
     * nothing on the item.
     */
    public List<Image> getImages() {
        return images == null ? new ArrayList<Image>() : images;
    }
}
