/*
 * A link row between a route InfoItem and one of its Points, stored by writeItemToDatabase for
 * each point the item carries.
 */
package pt.aldalor.backend.database.tables.options;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

@DatabaseTable
public class PointsInfo {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private InfoItem infoItem;
    @DatabaseField(foreign = true)
    private Points points;

    public PointsInfo() {
    }

    public PointsInfo(InfoItem infoItem, Points points) {
        this.infoItem = infoItem;
        this.points = points;
        // Route 40 with point 41 gives "40_41"; one row per pair.
        this.id = infoItem.getId() + "_" + points.getId();
    }
}
