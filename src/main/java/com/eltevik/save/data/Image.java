/*
 * An ORMLite row that holds one image URL. Its foreign deal column points at the deal that owns
 * it, and setDeal is the only way to set it.
 */
package com.eltevik.save.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One image URL of a deal.
 */
@DatabaseTable
public class Image {

    @DatabaseField(generatedId=true)
    Integer id;

    @DatabaseField
    String url;

    /**
     * As a foreign field, only the deal's id is stored in this column, and not the deal's own
     * columns.
     */
    @DatabaseField(foreign = true, columnName = "deal")
    Deal deal;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDeal(Deal deal) {
        this.deal = deal;
    }
}
