/*
 * Stand-in for the platform's DynamicObjectType: an entity (or entry) type with the properties
 * that its metadata resource declares. Undeclared fields are plain values of the object.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private String displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The table name, when the metadata declares one. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        return (DynamicProperty) properties.get(propName);
    }

    public void registerProperty(DynamicProperty prop) {
        prop.setParent(this);
        properties.add(prop);
    }

    /** The row type of the named entry or multi-reference, or null when it is not declared. */
    public DynamicObjectType getItemType(String propName) {
        IDataEntityProperty prop = getProperty(propName);
        return prop instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) prop).getItemType() : null;
    }

    public DynamicProperty getPrimaryKey() {
        return new DynamicProperty("id");
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
