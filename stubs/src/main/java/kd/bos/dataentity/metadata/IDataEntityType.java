/*
 * Stand-in for the platform's IDataEntityType: a named entity type with properties.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
