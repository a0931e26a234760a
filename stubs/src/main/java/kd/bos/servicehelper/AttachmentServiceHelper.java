/*
 * Stand-in for the platform's AttachmentServiceHelper: the attachments of a record's attachment
 * panel are bd_attachment rows of the store (entitynum, pkid, attachmentpanel, uid, name, url,
 * size, status). A temp file is moved into the attachment file service under
 * "/<app>/<entity>/<pk>/<name>", and that storage path is the answer.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AttachmentServiceHelper {

    private static final String[] FIELDS = {"uid", "name", "url", "size", "status"};

    public static String saveTempToFileService(String url, String appId, String entity, Object pk, String name) {
        String path = "/" + appId + "/" + entity + "/" + pk + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(name, path, CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)));
    }

    public static void upload(String entity, Object pk, String panel, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            row.set("entitynum", entity);
            row.set("pkid", String.valueOf(pk));
            row.set("attachmentpanel", panel);
            for (String field : FIELDS) {
                row.set(field, attachment.get(field));
            }
            rows.add(row);
        }
        Store.get().save(rows.toArray(new DynamicObject[0]));
    }

    public static List<Map<String, Object>> getAttachments(String entity, Object pk, String panel) {
        DynamicObject[] rows = new SWCDataServiceHelper("bd_attachment").query("id,uid,name,url,size,status",
                new QFilter[] {new QFilter("entitynum", "=", entity), new QFilter("pkid", "=", String.valueOf(pk)),
                    new QFilter("attachmentpanel", "=", panel)}, "id");
        List<Map<String, Object>> result = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Map<String, Object> attachment = new LinkedHashMap<>(8);
            attachment.put("id", row.getPkValue());
            for (String field : FIELDS) {
                attachment.put(field, row.get(field));
            }
            result.add(attachment);
        }
        return result;
    }

    public static void remove(String entity, Object pk, Object uid) {
        new SWCDataServiceHelper("bd_attachment").deleteByFilter(new QFilter[] {new QFilter("entitynum", "=", entity),
            new QFilter("pkid", "=", String.valueOf(pk)), new QFilter("uid", "=", uid)});
    }
}
