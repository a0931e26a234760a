/*
 * Builds a display string for each business record id, showing the workflow node the record is
 * currently at and the participants there, using one batch call to the platform workflow service.
 * The result maps each key the service returns to a string such as "N/a,b", or to an empty string
 * when no node name is found.
 */
package kd.swc.hsas.business.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowHelper {

    private static Log log = LogFactory.getLog(WorkflowHelper.class);

    private static String COMMA = ",";

    /**
     * 工作流审核人员信息封装
     */
    public static Map<String, String> getNextAuditors(List<String> pkIds) {
        // Null or empty input yields null rather than an empty map, so callers must check for
        // null.
        if (pkIds == null || pkIds.isEmpty()) {
            return null;
        }

        Map<String, String> auditorMap = new HashMap<String, String>(pkIds.size());
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        // Output keys come from this result, so an id the service leaves out gets no entry.
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);

        for (Map.Entry<String, List<BizProcessStatus>> next : allPro.entrySet()) {

            List<BizProcessStatus> value = next.getValue();
            String nodeName = "";
            StringBuilder participantName = new StringBuilder();
            StringBuilder msg = new StringBuilder();
            for (BizProcessStatus status : value) {
                // Overwritten on each status, so the last status's node name wins.
                nodeName = status.getCurrentNodeName();
                String auditor = status.getParticipantName();
                status.getProcessStatus();
                if (auditor != null && !"".equals(auditor.trim())) {
                    // 把审核人员加入到集合
                    participantName.append(COMMA);
                    participantName.append(auditor);
                }
            }
            // 不存在节点的消息为空
            if (!StringUtils.isBlank(nodeName)) {
                msg.append(nodeName);
                if (!(StringUtils.isBlank(participantName))) {
                    msg.append('/');
                    // Drops only the leading comma, so ",a,b" becomes "a,b".
                    msg.append(participantName.toString().replaceFirst(COMMA, ""));
                }
            }
            auditorMap.put(next.getKey().toString(), msg.toString());
        }
        return auditorMap;
    }
}
