/*
 * The answer to one retro-event request: its union id, the id of the event that stands for it and
 * whether that event was raised by this request (false: an event with the same union id existed).
 */
package kd.swc.hsas.business.cal.entity;

import java.io.Serializable;

public class CreateRetroEventResult implements Serializable {

    private static final long serialVersionUID = -2290465839017530644L;

    private String unionId;
    private Long retroEventId;
    private boolean created;

    public CreateRetroEventResult(String unionId, Long retroEventId, boolean created) {
        this.unionId = unionId;
        this.retroEventId = retroEventId;
        this.created = created;
    }

    public String getUnionId() {
        return unionId;
    }

    public Long getRetroEventId() {
        return retroEventId;
    }

    public boolean isCreated() {
        return created;
    }
}
