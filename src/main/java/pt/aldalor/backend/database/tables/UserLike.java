package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One item liked by one user. The id joins type, item and user, so a like is stored once.
 */
@DatabaseTable
public class UserLike {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private int itemId;
    @DatabaseField
    private int userId;
    @DatabaseField
    private String itemType;

    public UserLike() {
    }

    public UserLike(InfoItem item, int userId) {
        this.itemId = item.getId();
        this.userId = userId;
        this.itemType = "Info";
        this.id = itemType + "_" + itemId + "_" + userId;
    }
}
