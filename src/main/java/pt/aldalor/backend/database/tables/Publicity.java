/*
 * An advertisement row synced from the back office, with print and click counts kept locally
 * between reports. BackOffice.getPublicity carries the stored counts over into each incoming row
 * before saving it, and postPublicityClicksAndImpressions sends the counts and subtracts what it
 * sent.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

/**
 * A house advertisement (type 1 banner, 2 interstitial). numberOfPrints and numberOfClicks are
 * counted on the device until BackOffice reports them.
 */
@DatabaseTable
public class Publicity {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String imageUrl;
    @DatabaseField
    private String imageFile;
    @DatabaseField
    private String url;
    @DatabaseField
    private int type;
    @DatabaseField
    private boolean active;
    @DatabaseField
    private String startDate;
    @DatabaseField
    private String endDate;
    @DatabaseField
    private int order;
    @DatabaseField
    private int weight;
    @DatabaseField
    private boolean autoClose;
    // Seconds before an interstitial closes itself.
    @DatabaseField
    private int autoCloseTime;
    /**
     * Counts are lowered by the amounts sent rather than reset, so prints counted while the report
     * was in flight survive: 5 sent while 7 are stored leaves 2.
     */
    @DatabaseField
    private int numberOfPrints;
    @DatabaseField
    private int numberOfClicks;

    public Publicity() {
    }

    public int getId() { return id; }
    public String getImageUrl() { return imageUrl; }
    /**
     * Null when no local copy path is stored.
     */
    public File getImageFile() { return imageFile == null ? null : new File(imageFile); }
    public String getUrl() { return url; }
    public int getWeight() { return weight; }
    public boolean isAutoClose() { return autoClose; }
    public int getIsAutoCloseTime() { return autoCloseTime; }
    public int getNumberOfPrints() { return numberOfPrints; }
    public void setNumberOfPrints(int numberOfPrints) { this.numberOfPrints = numberOfPrints; }
    public int getNumberOfClicks() { return numberOfClicks; }
    public void setNumberOfClicks(int numberOfClicks) { this.numberOfClicks = numberOfClicks; }
}
