/*
 * Stand-in for the platform's MessageCenterServiceHelper: the message center is a host, so a sent
 * message is recorded as a msg_message row of the store (title, content, tag, receivers as
 * comma-separated user ids, type, entitynumber, bizdataid, tplscene, notifytype, senderid,
 * contenturl, sendtime); the row id is the answer. A resend counts up the row's resendcount; an id
 * the center does not hold is refused.
 */
package kd.bos.servicehelper.workflow;

import java.util.List;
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
        row.set("senderid", message.getSenderId());
        row.set("contenturl", message.getContentUrl());
        row.set("sendtime", message.getSendTime());
        Store.get().save(new DynamicObject[] {row});
        return (Long) row.getPkValue();
    }

    public static void resendMessageByIds(List<Long> messageIds) {
        for (Long id : messageIds) {
            DynamicObject row = Store.get().findById("msg_message", id);
            if (row == null) {
                throw new IllegalArgumentException("message " + id + " not found");
            }
            row.set("resendcount", row.getInt("resendcount") + 1);
            Store.get().save(new DynamicObject[] {row});
        }
    }
}
