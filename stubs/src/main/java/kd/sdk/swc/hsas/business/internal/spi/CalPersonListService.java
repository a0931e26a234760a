/*
 * Stand-in for the SDK's CalPersonListService: the service other modules call to update the
 * calculation list of a task from salary files; the platform finds its implementation through the
 * service factory.
 */
package kd.sdk.swc.hsas.business.internal.spi;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CalPersonListService {

    Map<String, Set<Long>> getUpdateInfoByTaskId(Long calTaskId);

    Map<String, Object> updateCalPerson(Long calTaskId, List<Long> addFileIdList, List<Long> delFileIdList,
            List<Long> updateFileIdList);
}
