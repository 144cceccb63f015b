/*
 * An ORMLite mapping of one partner row. The getters and setters pass columns through unchanged,
 * and hasLatLong is the only derived value. The categories come back as a collection of Category
 * rows whose partner column holds this partner's id. The id is a plain primary key taken from the
 * data, not generated, so it has to be set before the row is stored.
 */
package com.eltevik.save.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A partner row. Its categories are loaded eagerly; display order, room count and coordinates
 * may be absent.
 */
@DatabaseTable
public class Partner {

    /**
     * Not generated, unlike the ids of Category and Image, so setId must give each partner its
     * key.
     */
    @DatabaseField(id=true)
    Integer id;

    @DatabaseField(columnName = "displayOrder")
    Integer displayOrder;

    /**
     * The "name", "description" and "address" columns are matched by the search's LIKE clauses.
     */
    @DatabaseField(canBeNull=false, columnName = "name")
    String name;

    @DatabaseField(columnName = "description")
    String description;

    @DatabaseField
    String image;

    @DatabaseField
    String website;

    @DatabaseField
    String phone;

    @DatabaseField(columnName = "address")
    String address;

    /**
     * Boxed, so a missing coordinate stays null instead of becoming zero. Call hasLatLong before
     * unboxing either one.
     */
    @DatabaseField
    Double latitude;

    @DatabaseField
    Double longitude;

    @DatabaseField
    Integer numberOfRooms;

    /**
     * Eager, so the collection is filled when the partner is read and can be iterated after the
     * query without another lookup. It gathers the Category rows whose partner column matches this
     * id.
     */
    @ForeignCollectionField(eager = true, columnName = "categories")
    ForeignCollection<Category> categories;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Coordinates are only ever set as a pair, so both must be there.
     */
    public boolean hasLatLong() {
        return latitude != null && longitude != null;
    }

    public Integer getNumberOfRooms() {
        return numberOfRooms;
    }

    public void setNumberOfRooms(Integer numberOfRooms) {
        this.numberOfRooms = numberOfRooms;
    }

    /**
     * The field has no initializer, so a Partner built with new has null here until it is read
     * through ORMLite.
     */
    public ForeignCollection<Category> getCategories() {
        return categories;
    }
}
