/*
 * An ORMLite table of beacons keyed by id; ORMLite builds rows through the empty constructor and
 * sets the private fields directly.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Beacon {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String uuid;
    @DatabaseField
    private int major;
    @DatabaseField
    private int minor;

    public Beacon() {
    }
}
