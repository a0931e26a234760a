/*
 * Stand-in for the platform's MessageCenterServiceHelper: the message center is a host, so a sent
 * message is recorded as a msg_message row of the store (title, content, tag, receivers as
 * comma-separated user ids, type, entitynumber, bizdataid, tplscene, notifytype); the row id is
 * the answer.
 */
package kd.bos.servicehelper.workflow;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("msg_message");
        row.set("id", Store.get().nextId());
        row.set("title", message.getTitle());
        row.set("content", message.getContent());
        row.set("tag", message.getTag());
        StringJoiner users = new StringJoiner(",");
        if (message.getUserIds() != null) {
            message.getUserIds().forEach(user -> users.add(String.valueOf(user)));
        }
        row.set("userids", users.toString());
        row.set("type", message.getType());
        row.set("entitynumber", message.getEntityNumber());
        row.set("bizdataid", message.getBizDataId());
        row.set("tplscene", message.getTplScene());
        row.set("notifytype", message.getNotifyType());
        Store.get().save(new DynamicObject[] {row});
        return (Long) row.getPkValue();
    }
}
