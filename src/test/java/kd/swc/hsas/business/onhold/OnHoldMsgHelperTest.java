/*
 * Exercises the on-hold message helper against rows seeded into the Store: one employee with a
 * linked user and a superior, two message templates, two configs (only one enabled) and one
 * on-hold bill. Each test seeds the store, calls one static helper entry point, then reads back
 * msg_message, hsas_onholdmsgrecord and the bill to check the sent message, the per-channel record
 * and the bill's roll-up msgstatus. The dispatch test must wait on Threads.awaitIdle because
 * sending happens off the calling thread. The callback and resend tests assert straight after
 * their call.
 */
package kd.swc.hsas.business.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.Threads;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;

/** On-hold notices: sending on a worker thread, the channel's status callback, resending failures. */
class OnHoldMsgHelperTest extends StandInTest {

    /**
     * Shared fragment spliced inside a store object. Employee 3000000011 maps through
     * hrpi_employee to user 3000000091, and its superior 3000000012 maps to user 3000000092, which
     * is why the sent message lists both users. Config 3000000041 is enabled with receiver types
     * '1,2' on the mcenter template. Config 3000000042 points at the sms template but has enable
     * '0'.
     */
    private static final String PEOPLE = "'hsbs_employee':[{'id':3000000011,'name':'Ann','empnumber':'E1'}],"
            + "'hrpi_employee':[{'id':3000000011,'user':3000000091},{'id':3000000012,'user':3000000092}],"
            + "'hrpi_empsuprel':[{'id':3000000021,'employee':3000000011,'superior':3000000012}],"
            + "'hsbs_onholdmsgtpl':[{'id':3000000031,'msgchannel':'mcenter','msgtype':'notice','msgscene':'onholdbillsubmit,onholdbillrelease'},"
            + "{'id':3000000032,'msgchannel':'sms','msgtype':'notice','msgscene':'onholdbillsubmit'}],"
            + "'hsbs_onholdmsgcfg':[{'id':3000000041,'receivertype':'1,2','msgtemplate':3000000031,'status':'C','enable':'1'},"
            + "{'id':3000000042,'receivertype':'1','msgtemplate':3000000032,'status':'C','enable':'0'}],"
            + "'hsas_onholdbill':[{'id':3000000051,'org':3000000061,'employee':3000000011,'status':'2','msgstatus':'0',"
            + "'startdate':'2026-03-01'}]";

    /**
     * Loads only the seeded bill, with just the id, status and employee fields these tests pass to
     * the helper.
     */
    private static DynamicObject[] bills() {
        return BusinessDataServiceHelper.load("hsas_onholdbill", "id,status,employee",
                new QFilter[] {new QFilter("id", "=", 3000000051L)});
    }

    /**
     * Reads a message record straight from the Store by primary key, so assertions see exactly
     * what the helper saved.
     */
    private static DynamicObject record(long id) {
        return Store.get().findById("hsas_onholdmsgrecord", id);
    }

    @Test
    void sendsToTheEmployeeAndSuperiorThroughTheEnabledConfig() throws Exception {
        seed("{'store':{" + PEOPLE + "}}");

        // Both templates list onholdbillsubmit in msgscene, so with one message expected, the
        // disabled config 3000000042 is what leaves the sms template out.
        OnHoldMsgHelper.dispatchSendMsgTask("onholdbillsubmit", bills());
        // Blocks until the off-thread sending finishes; without it the loads below could run
        // before anything is saved.
        Threads.awaitIdle();

        DynamicObject[] messages = Store.get().load("msg_message", null, null, null, 0, -1);
        assertEquals(1, messages.length);
        // The employee's user comes first and the superior's second, comma-joined in that order.
        assertEquals("3000000091,3000000092", messages[0].getString("userids"));
        assertEquals("Ann（E1）在2026-03-01已停缓发。", messages[0].getString("content"));
        DynamicObject[] records = Store.get().load("hsas_onholdmsgrecord", null, null, null, 0, -1);
        assertEquals(1, records.length);
        // a message-center notice counts as delivered at once, and so does the bill
        assertEquals("4", records[0].getString("msgstatus"));
        // msgid holds the sent message's primary key, which is the id the status callback in the
        // next test looks records up by.
        assertEquals(messages[0].getPkValue(), records[0].getLong("msgid"));
        assertEquals("4", Store.get().findById("hsas_onholdbill", 3000000051L).getString("msgstatus"));
    }

    @Test
    void failedChannelCallbackMarksTheBillAndNotifiesTheSender() {
        // Two records of the same bill and scene, both sent by 3000000099. The sms record is still
        // at status 1 with msgid 3000000081, and the mcenter record is already at 4.
        seed("{'store':{" + PEOPLE + ",'hsas_onholdmsgrecord':["
                + "{'id':3000000071,'billid':3000000051,'msgid':3000000081,'msgstatus':'1','msgchannel':'sms','msgscene':'onholdbillsubmit','senderid':3000000099},"
                + "{'id':3000000072,'billid':3000000051,'msgid':3000000082,'msgstatus':'4','msgchannel':'mcenter','msgscene':'onholdbillsubmit','senderid':3000000099}]}}");

        // Arguments are the message id as stored in msgid, the new status and the channel's own
        // message id, which lands in channelmsgid.
        OnHoldMsgHelper.updateMsgStatus(3000000081L, "3", 3000000181L);

        assertEquals("3", record(3000000071L).getString("msgstatus"));
        assertEquals(3000000181L, record(3000000071L).getLong("channelmsgid"));
        DynamicObject bill = Store.get().findById("hsas_onholdbill", 3000000051L);
        assertEquals("3", bill.getString("msgstatus"));
        // Failing channels are kept wrapped in commas on both sides. Only sms appears here,
        // because the mcenter record stays at 4.
        assertEquals(",sms,", bill.getString("msgfailchannel"));
        DynamicObject[] notices = Store.get().load("msg_message", null, null, null, 0, -1);
        assertEquals(1, notices.length);
        // The notice goes to the failed record's senderid and has type message, unlike the
        // templates' msgtype notice.
        assertEquals("3000000099", notices[0].getString("userids"));
        assertEquals("message", notices[0].getString("type"));
        // a callback of an unknown message changes nothing
        OnHoldMsgHelper.updateMsgStatus(3000000999L, "4", 1L);
        assertEquals("3", Store.get().findById("hsas_onholdbill", 3000000051L).getString("msgstatus"));
    }

    @Test
    void resendsFailuresOfTheBillsCurrentScene() {
        // Records 71 and 73 failed on sms (status 3) against channel message 3000000181, one in
        // each scene. Record 72 is at status 2 on mcenter and keeps its config id and message
        // type. The bill is seeded with status '2'.
        seed("{'store':{" + PEOPLE + ",'msg_message':[{'id':3000000181,'title':'t'}],'hsas_onholdmsgrecord':["
                + "{'id':3000000071,'billid':3000000051,'msgstatus':'3','channelmsgid':3000000181,'msgchannel':'sms','msgscene':'onholdbillsubmit','senderid':3000000099},"
                + "{'id':3000000072,'billid':3000000051,'msgstatus':'2','msgconfigid':3000000041,'msgtype':'notice','msgchannel':'mcenter','msgscene':'onholdbillsubmit','senderid':3000000099},"
                + "{'id':3000000073,'billid':3000000051,'msgstatus':'3','channelmsgid':3000000181,'msgchannel':'sms','msgscene':'onholdbillrelease','senderid':3000000099}]}}");

        OnHoldMsgHelper.reSendFailMsg(bills());

        // Resending record 71 reuses channel message 3000000181 and raises its resendcount. The
        // total of two messages below is therefore that message plus one new message, which comes
        // from record 72.
        assertEquals(1, Store.get().findById("msg_message", 3000000181L).getInt("resendcount"));
        assertEquals("1", record(3000000071L).getString("msgstatus"));
        assertEquals("1", record(3000000072L).getString("msgstatus"));
        assertEquals(2, Store.get().load("msg_message", null, null, null, 0, -1).length);
        // a release-scene failure is not retried while the bill is on hold
        assertEquals("3", record(3000000073L).getString("msgstatus"));
        // The bill's status returns to 1 once the submit-scene records are resent, even though
        // record 73 stays failed.
        assertEquals("1", Store.get().findById("hsas_onholdbill", 3000000051L).getString("msgstatus"));
    }
}
