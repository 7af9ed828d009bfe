/*
 * A link row between an InfoItem and one of its Social links, written by writeItemToDatabase next
 * to the Social row itself.
 */
package pt.aldalor.backend.database.tables.options;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

@DatabaseTable
public class SocialInfo {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private InfoItem infoItem;
    @DatabaseField(foreign = true)
    private Social social;

    public SocialInfo() {
    }

    public SocialInfo(InfoItem infoItem, Social social) {
        this.infoItem = infoItem;
        this.social = social;
        // Item 12 with link 5 gives "12_5".
        this.id = infoItem.getId() + "_" + social.getId();
    }
}
