package pt.aldalor.backend.database.tables.options;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * A point of a route: id is the point's own InfoItem id, infoItem the route it belongs to.
 */
@DatabaseTable
public class Points {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField(foreign = true)
    private InfoItem infoItem;

    public Points() {
    }

    public int getId() { return id; }
    public InfoItem getInfoItem() { return infoItem; }
    public void setInfoItem(InfoItem infoItem) { this.infoItem = infoItem; }
}
