package pt.aldalor.backend.database.tables.options;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * A tag (mood) with its card colour ("#RRGGBB"). images comes only from JSON; the rows are linked
 * through ImageTag.
 */
@DatabaseTable
public class Tag {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String color;
    @DatabaseField
    private boolean highlighted;
    @DatabaseField
    private Integer orderValue;

    private List<Image> images;

    public Tag() {
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getColor() { return color; }

    /**
     * orderValue, with 0 for none.
     */
    public int getOrderV() { return orderValue == null ? 0 : orderValue; }

    public List<Image> getImages() { return images; }
}
