/*
 * Stand-in for the platform's QuerySelectField: one field a query entity offers, by its path
 * (alias) and display name.
 */
package kd.bos.entity.mulentities;

import java.io.Serializable;

public class QuerySelectField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String alias;
    private final String displayName;

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }
}
