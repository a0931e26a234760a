/*
 * Stand-in for the HR coordination engine's CoordBizContext: the context of one coordination run,
 * holding the save handlers registered per stage. The engine (here the host or a test) registers
 * them with addHandler; the coordination helpers read them with handlersOf.
 */
package kd.hr.hbp.business.coordination.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.coordination.api.ext.CoordBizSaveHandler;

public class CoordBizContext {

    public enum CoordBizStage {
        BEFORE_OPERATE,
        BEGIN_OPERATE,
        END_OPERATE,
        AFTER_OPERATE
    }

    private final Map<CoordBizStage, List<CoordBizSaveHandler>> handlers = new EnumMap<>(CoordBizStage.class);

    public void addHandler(CoordBizStage stage, CoordBizSaveHandler handler) {
        handlers.computeIfAbsent(stage, k -> new ArrayList<>()).add(handler);
    }

    /** The handlers of the stage, in the order they were registered (empty when none). */
    public List<CoordBizSaveHandler> handlersOf(CoordBizStage stage) {
        return new ArrayList<>(handlers.getOrDefault(stage, new ArrayList<>()));
    }
}
