/*
 * Maps one deal row for ORMLite and exposes it as an Offer, so the search list can show it beside
 * LTOs. The partner column is a foreign key that ORMLite refreshes on load, so getPartner()
 * returns a filled Partner whose name, image and id the search screen uses. Categories and images
 * are eager foreign collections loaded with the deal, and toString walks both to list category ids
 * and image URLs.
 */
package com.eltevik.save.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class Deal implements Offer {

    /**
     * id=true makes this the primary key, with values supplied by the data rather than generated
     * by the database.
     */
    @DatabaseField(id=true)
    Integer id;

    /**
     * foreignAutoRefresh loads the whole Partner row when the deal is read, not just its id;
     * canBeNull=false requires every deal to have a partner.
     */
    @DatabaseField(canBeNull=false, foreign = true, foreignAutoRefresh = true, columnName = "partner")
    Partner partner;

    /**
     * eager loads the related categories with every deal query rather than on first access.
     */
    @ForeignCollectionField(eager = true, columnName = "categories")
    ForeignCollection<Category> categories;

    @DatabaseField(canBeNull=false, columnName = "name")
    String name;

    /**
     * Also eager; toString reads each image's URL from this collection.
     */
    @ForeignCollectionField(eager = true, columnName = "images")
    ForeignCollection<Image> images;

    @DatabaseField
    String website;

    /**
     * Required, as is shareUrl below, while website may be null.
     */
    @DatabaseField(canBeNull=false)
    String promoCode;

    @DatabaseField(canBeNull=false)
    String shareUrl;

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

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

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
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

    public ForeignCollection<Image> getImages() {
        return images;
    }

    public void setImages(ForeignCollection<Image> images) {
        this.images = images;
    }

    @Override
    public String toString() {

        // Expects partner, categories and images to be set, as they are on rows read through the
        // DAO; a null collection or partner throws here.
        StringBuffer sb = new StringBuffer("Deal: ");
        sb.append("\n").append("ID: ").append(getId());

        List<Integer> categories = new ArrayList<Integer>();
        for (Category cat : getCategories()) {
            categories.add(cat.getCatId());
        }
        sb.append("\n").append("Categories: ").append(categories);

        sb.append("\n").append("Partner: ").append(getPartner().getId());
        sb.append("\n").append("Name: ").append(getName());

        List<String> imageUrls = new ArrayList<String>();
        for (Image img : getImages()) {
            imageUrls.add(img.getUrl());
        }
        sb.append("\n").append("ImageUrl: ").append(imageUrls);
        sb.append("\n").append("ShareUrl: ").append(getShareUrl());
        sb.append("\n").append("PromoCode: ").append(getPromoCode());

        return sb.toString();
    }
}
