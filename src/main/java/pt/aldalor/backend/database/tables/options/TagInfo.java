/*
 * A link row between a tag and an InfoItem, written by writeItemToDatabase for each tag the item
 * carries.
 */
package pt.aldalor.backend.database.tables.options;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * Links a tag to an InfoItem. Both foreign objects carry only their id.
 */
@DatabaseTable
public class TagInfo {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private Tag tag;
    @DatabaseField(foreign = true)
    private InfoItem infoItem;

    public TagInfo() {
    }

    public TagInfo(Tag tag, InfoItem infoItem) {
        this.tag = tag;
        this.infoItem = infoItem;
        // Item id comes first here, unlike ImageTag: item 12 with tag 3 gives "12_3", one row per
        // pair.
        this.id = infoItem.getId() + "_" + tag.getId();
    }

    public Tag getTag() { return tag; }
    public InfoItem getInfoItem() { return infoItem; }
}
