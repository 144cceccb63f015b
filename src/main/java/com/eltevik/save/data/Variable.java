package com.eltevik.save.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named value kept in the database; id 1 holds the update timestamp of the data.
 */
@DatabaseTable
public class Variable {

    @DatabaseField(id=true)
    Integer id;

    @DatabaseField
    String value;

    public void setId(Integer id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
