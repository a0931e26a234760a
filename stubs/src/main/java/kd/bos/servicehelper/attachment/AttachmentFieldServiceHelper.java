/*
 * Stand-in for the platform's AttachmentFieldServiceHelper: saves the files uploaded into a page's
 * attachment fields. Uploaded files wait as bd_attachment rows with the page's id (pageid) and
 * status "temp"; saving marks them "saved" and, when the parameter is the JSON {"PkId","PageId"},
 * binds them to that record (pkid).
 */
package kd.bos.servicehelper.attachment;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class AttachmentFieldServiceHelper {

    public static void saveTempAttachments(String param) {
        String pageId = param;
        Object pkId = null;
        if (param != null && param.trim().startsWith("{")) {
            Map<?, ?> map = JSON.parseObject(param, Map.class);
            pageId = String.valueOf(map.get("PageId"));
            pkId = map.get("PkId");
        }
        QFilter filter = new QFilter("pageid", "=", pageId);
        filter.and(new QFilter("status", "=", "temp"));
        DynamicObject[] rows = Store.get().load("bd_attachment", null, new QFilter[] {filter}, null, 0, -1);
        for (DynamicObject row : rows) {
            row.set("status", "saved");
            if (pkId != null) {
                row.set("pkid", pkId);
            }
        }
        Store.get().save(rows);
    }
}
