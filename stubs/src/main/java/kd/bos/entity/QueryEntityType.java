/*
 * Stand-in for the platform's QueryEntityType: a query over a main entity joined with other
 * entities. Its properties are the main entity's, plus one reference per joined entity under the
 * join's name; it offers the select fields its metadata lists. The store reads its rows as the
 * main entity's rows, each joined with the rows of every joined entity that match it. Its join
 * entities (getJoinEntitys) are the joined entities, in join order.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private final List<MainEntityType> joinEntityTypes = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();
    private String mainEntity;
    /** Join name to {entity, path on the main row, path on the joined row}. */
    private final Map<String, String[]> joins = new LinkedHashMap<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public List<MainEntityType> getAllJoinEntityType() {
        return joinEntityTypes;
    }

    public List<JoinEntity> getJoinEntitys() {
        List<JoinEntity> joinEntities = new ArrayList<>(joins.size());
        for (String[] join : joins.values()) {
            joinEntities.add(new JoinEntity(join[0]));
        }
        return joinEntities;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public Map<String, String[]> getJoins() {
        return joins;
    }
}
