/*
 * Stand-in for the platform's QueryEntityType: a query over a main entity joined with other
 * entities. Its properties are the main entity's, plus one reference per joined entity under the
 * join's name; it offers the select fields its metadata lists.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private final List<MainEntityType> joinEntityTypes = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public List<MainEntityType> getAllJoinEntityType() {
        return joinEntityTypes;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
