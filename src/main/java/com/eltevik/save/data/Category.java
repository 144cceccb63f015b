package com.eltevik.save.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One category code of a partner, deal or LTO; exactly one of the three references is set.
 * Two categories are equal when their codes are, so a collection can be asked whether it holds
 * a code with contains().
 */
@DatabaseTable
public class Category {

    @DatabaseField(generatedId=true)
    Integer id;

    @DatabaseField(columnName = "catId")
    Integer catId;

    @DatabaseField(foreign = true, columnName = "partner")
    Partner partner;

    @DatabaseField(foreign = true, columnName = "deal")
    Deal deal;

    @DatabaseField(foreign = true, columnName = "lto")
    Lto lto;

    public Integer getCatId() {
        return catId;
    }

    public void setCatId(Integer catId) {
        this.catId = catId;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public void setDeal(Deal deal) {
        this.deal = deal;
    }

    public void setLto(Lto lto) {
        this.lto = lto;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Category)) {
            return false;
        }
        Integer other = ((Category) o).catId;
        return catId == null ? other == null : catId.equals(other);
    }

    @Override
    public int hashCode() {
        return catId == null ? 0 : catId.hashCode();
    }
}
