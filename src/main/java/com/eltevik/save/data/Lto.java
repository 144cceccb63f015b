/*
 * Maps one limited-time offer row for ORMLite and exposes it as an Offer, the second kind of entry
 * in the search list next to Deal. Like Deal, it has an auto-refreshed partner foreign key and
 * eager categories. Unlike Deal, it holds a single image string plus booking data: a booking URL,
 * a rate, a retail value, travel and booking dates and a promo code, all kept as plain strings
 * with no parsing or checks here. toString lists every field.
 */
package com.eltevik.save.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class Lto implements Offer {

    /**
     * Primary key supplied by the data rather than generated by the database.
     */
    @DatabaseField(id=true)
    Integer id;

    /**
     * foreignAutoRefresh fills the Partner on load, which search needs for partner names, images
     * and ids.
     */
    @DatabaseField(canBeNull=false, foreign = true, foreignAutoRefresh = true, columnName = "partner")
    Partner partner;

    @ForeignCollectionField(eager = true, columnName = "categories")
    ForeignCollection<Category> categories;

    @DatabaseField(canBeNull=false, columnName = "name")
    String name;

    /**
     * The Java field is image but the column is named images, and queries must use the column
     * name; unlike in Deal, it holds a single string rather than a collection.
     */
    @DatabaseField(canBeNull=false, columnName = "images")
    String image;

    @DatabaseField
    String bookingUrl;

    /**
     * Required, unlike retailValue, and kept as text, so any number format comes from whatever
     * writes it.
     */
    @DatabaseField(canBeNull=false)
    String ltoRate;

    @DatabaseField
    String retailValue;

    /**
     * The four date fields are nullable strings, and this class never checks their format.
     */
    @DatabaseField
    String travelStartDate;

    @DatabaseField
    String travelEndDate;

    @DatabaseField
    String bookingStartDate;

    @DatabaseField
    String bookingEndDate;

    /**
     * Required; the matching field in Deal is named promoCode.
     */
    @DatabaseField(canBeNull=false)
    String ltoPromoCode;

    @DatabaseField(canBeNull=false)
    String shareUrl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBookingUrl() {
        return bookingUrl;
    }

    public void setBookingUrl(String bookingUrl) {
        this.bookingUrl = bookingUrl;
    }

    public String getLtoRate() {
        return ltoRate;
    }

    public void setLtoRate(String ltoRate) {
        this.ltoRate = ltoRate;
    }

    public String getRetailValue() {
        return retailValue;
    }

    public void setRetailValue(String retailValue) {
        this.retailValue = retailValue;
    }

    public String getTravelStartDate() {
        return travelStartDate;
    }

    public void setTravelStartDate(String travelStartDate) {
        this.travelStartDate = travelStartDate;
    }

    public String getTravelEndDate() {
        return travelEndDate;
    }

    public void setTravelEndDate(String travelEndDate) {
        this.travelEndDate = travelEndDate;
    }

    public String getBookingStartDate() {
        return bookingStartDate;
    }

    public void setBookingStartDate(String bookingStartDate) {
        this.bookingStartDate = bookingStartDate;
    }

    public String getBookingEndDate() {
        return bookingEndDate;
    }

    public void setBookingEndDate(String bookingEndDate) {
        this.bookingEndDate = bookingEndDate;
    }

    public String getLtoPromoCode() {
        return ltoPromoCode;
    }

    public void setLtoPromoCode(String ltoPromoCode) {
        this.ltoPromoCode = ltoPromoCode;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public ForeignCollection<Category> getCategories() {
        return categories;
    }

    public void setCategories(ForeignCollection<Category> categories) {
        this.categories = categories;
    }

    @Override
    public String toString() {

        // Expects partner and categories to be set, as they are on rows read through the DAO; a
        // null partner or collection throws here, while the other fields are appended even when
        // null.
        StringBuffer sb = new StringBuffer("LTO: ");
        sb.append("\n").append("ID: ").append(getId());

        List<Integer> categories = new ArrayList<Integer>();
        for (Category cat : getCategories()) {
            categories.add(cat.getCatId());
        }
        sb.append("\n").append("Categories: ").append(categories);

        sb.append("\n").append("Partner: ").append(getPartner().getId());
        sb.append("\n").append("Name: ").append(getName());
        sb.append("\n").append("Image: ").append(getImage());
        sb.append("\n").append("BookingURL: ").append(getBookingUrl());
        sb.append("\n").append("ShareUrl: ").append(getShareUrl());
        sb.append("\n").append("LtoRate: ").append(getLtoRate());
        sb.append("\n").append("RetailValue: ").append(getRetailValue());
        sb.append("\n").append("TravelStartDate: ").append(getTravelStartDate());
        sb.append("\n").append("TravelEndDate: ").append(getTravelEndDate());
        sb.append("\n").append("BookingStartDate: ").append(getBookingStartDate());
        sb.append("\n").append("BookingEndDate: ").append(getBookingEndDate());
        sb.append("\n").append("LtoPromoCode: ").append(getLtoPromoCode());

        return sb.toString();
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
