/*
 * Stored by writeItemToDatabase, which sets infoItem on each link before saving it and also writes
 * a SocialInfo row for the pair.
 */
package pt.aldalor.backend.database.tables.options;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * A social network link of an InfoItem; name is the network ("Facebook", "Instagram", ...).
 */
@DatabaseTable
public class Social {
    /**
     * Back office id, so saving the same link again updates its row.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String link;
    @DatabaseField(foreign = true)
    private InfoItem infoItem;

    public Social() {
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getLink() { return link; }
    public void setInfoItem(InfoItem infoItem) { this.infoItem = infoItem; }
}
