/*
 * A calc person found in a record (here an approval bill): the record's id and the person's id.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

public class CalPersonDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long calPersonId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }
}
