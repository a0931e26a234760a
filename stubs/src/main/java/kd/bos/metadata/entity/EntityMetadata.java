/*
 * Stand-in for the platform's EntityMetadata: the design metadata of a form's entity; the grid
 * builders only carry it along, so it holds just its key.
 */
package kd.bos.metadata.entity;

public class EntityMetadata {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
