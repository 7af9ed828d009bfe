/*
 * Holds one item as Gson reads it from the back office, as ORMLite stores it, and as it travels
 * between Android components in a Parcel. BackOffice.writeItemToDatabase stores the flat fields
 * here and the four lists through their own link tables, keeping the stored distance, like count
 * and rating over the incoming ones. The Parcel carries only the flat fields, in one fixed order
 * shared by writeToParcel and the Parcel constructor; the lists are left out, so an unparcelled
 * item has them null.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.Locale;

import pt.aldalor.backend.database.tables.options.Image;
import pt.aldalor.backend.database.tables.options.Points;
import pt.aldalor.backend.database.tables.options.Social;
import pt.aldalor.backend.database.tables.options.Tag;

/**
 * A point of interest, agenda event or content item of any theme. The JSON keys are the field
 * names; images, tags, social and points come only from JSON and are stored in their own tables.
 */
@DatabaseTable
public class InfoItem implements Parcelable {
    /**
     * Fixed locale so getDistance always uses a comma as decimal mark, whatever the device's
     * language.
     */
    private static final Locale PT = new Locale("pt", "PT");

    /**
     * Back office id and primary key; UserLike and the link rows build their string ids from it,
     * so it must be set before any of them is made.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String subtitle;
    @DatabaseField
    private String description;
    /**
     * Stored without diacritics, as writeItemToDatabase passes it through stripAccents first.
     */
    @DatabaseField
    private String categoryName;
    @DatabaseField
    private String address;
    @DatabaseField
    private String city;
    @DatabaseField
    private String latitude;
    @DatabaseField
    private String longitude;
    @DatabaseField
    private String website;
    @DatabaseField
    private String email;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String audioFile;
    @DatabaseField
    private String iconMap;
    @DatabaseField
    private String gpx;
    @DatabaseField
    private String startDate;
    @DatabaseField
    private String endDate;
    @DatabaseField
    private boolean highlighted;
    @DatabaseField
    private Integer orderValue;
    @DatabaseField
    private int duration;
    @DatabaseField
    private Double avgPrice;
    // Metres, or miles when the "Measure" setting is "m"; null until a location is known.
    @DatabaseField
    private Double distance;
    /**
     * n_likes and averageRating are filled by BackOffice.getReports; writeItemToDatabase copies
     * the stored values over incoming ones, so a later item sync does not reset them.
     */
    @DatabaseField
    private int n_likes;
    @DatabaseField
    private double averageRating;

    /**
     * Not columns and not parcelled: null unless Gson filled them, including after a database
     * query; writeItemToDatabase treats null as an empty list.
     */
    private List<Image> images;
    private List<Tag> tags;
    private List<Social> social;
    private List<Points> points;

    public InfoItem() {
    }

    /**
     * Reads must mirror writeToParcel field by field, in the same order and with the same types; a
     * field added to one method but not the other shifts every later read.
     */
    protected InfoItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        description = in.readString();
        categoryName = in.readString();
        address = in.readString();
        city = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        website = in.readString();
        email = in.readString();
        phone = in.readString();
        audioFile = in.readString();
        iconMap = in.readString();
        gpx = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        // The boolean travels as an int, 1 for true, matching writeToParcel.
        highlighted = in.readInt() == 1;
        // Boxed fields use readValue, which reads the type marker writeValue wrote and so gives
        // back null when the field was null.
        orderValue = (Integer) in.readValue(Integer.class.getClassLoader());
        duration = in.readInt();
        avgPrice = (Double) in.readValue(Double.class.getClassLoader());
        distance = (Double) in.readValue(Double.class.getClassLoader());
        n_likes = in.readInt();
        averageRating = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(description);
        dest.writeString(categoryName);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(website);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(audioFile);
        dest.writeString(iconMap);
        dest.writeString(gpx);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeInt(highlighted ? 1 : 0);
        dest.writeValue(orderValue);
        dest.writeInt(duration);
        dest.writeValue(avgPrice);
        dest.writeValue(distance);
        dest.writeInt(n_likes);
        dest.writeDouble(averageRating);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild items from a Parcel, including arrays of
     * them.
     */
    public static final Creator<InfoItem> CREATOR = new Creator<InfoItem>() {
        @Override
        public InfoItem createFromParcel(Parcel in) {
            return new InfoItem(in);
        }

        @Override
        public InfoItem[] newArray(int size) {
            return new InfoItem[size];
        }
    };

    /**
     * The stored distance as text with two decimals and a comma: miles ("0,62mi") when measure is
     * "m", otherwise kilometres ("1,25km"). Empty when no distance is known.
     */
    public String getDistance(String measure) {
        // Worked example: distance 999.0 with any measure but "m" gives 0.999, which %.2f rounds
        // to "1,00km"; with measure "m" the stored value is printed as is.
        if (distance == null) return "";
        if ("m".equals(measure)) return String.format(PT, "%.2fmi", distance);
        return String.format(PT, "%.2fkm", distance / 1000);
    }

    public Double getDistance() { return distance; }
    public void setDistance(Double distance) { this.distance = distance; }
    /**
     * setId lets BackOffice.getExperienceUserLikes build an item holding only an id, enough for
     * the UserLike constructor.
     */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubtitle() { return subtitle; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public String getAddress() { return address; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public String getWebsite() { return website; }
    public void setWebsite(String website) { this.website = website; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public String getAudioFile() { return audioFile; }
    public String getIconMap() { return iconMap; }
    public String getGpx() { return gpx; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getEndDate() { return endDate; }
    public boolean getHighlighted() { return highlighted; }
    public void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }
    /**
     * Null when the JSON had no order value.
     */
    public Integer getOrderVal() { return orderValue; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public Double getAvgPrice() { return avgPrice; }
    public int getN_likes() { return n_likes; }
    public void setN_likes(int n_likes) { this.n_likes = n_likes; }
    public double getAverageRating() { return averageRating; }
    public void setAverageRating(double averageRating) { this.averageRating = averageRating; }
    public List<Image> getImages() { return images; }
    public List<Tag> getTags() { return tags; }
    public List<Social> getSocial() { return social; }
    public List<Points> getPoints() { return points; }
}
