/*
 * Static helpers for changing a person's payment bank card. They load salary file history and bank
 * card records, and they create a card through the platform "save" operation or add a new version
 * of one through "confirmchange". The modified card id is written to and read back from the modify
 * bill entry table by direct SQL on the "swc" route; updateEntryModifyBankCard and
 * queryEntryModifyBankCardId share that single column. Card attachments are replaced wholesale,
 * and extractFilePath pulls the decoded file path out of a download URL. No state is kept between
 * calls.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.common.constants.BankAccountModifyMobileConstants;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人员发放账号修改助手类
 */
public class BankAccountModifyMobileHelper implements BankAccountModifyMobileConstants {

    private BankAccountModifyMobileHelper() {
    }

    /**
     * 查询人员信息
     *
     * @param entries 账号修改单明细集合
     * @return 人员档案历史Map（key:ID, value:对象）
     */
    public static Map<Long, DynamicObject> querySalaryFileHis(DynamicObjectCollection entries) {
        // 收集ID
        List<Long> hisIds = new ArrayList<>();
        // Null and zero ids are skipped; a repeated id only repeats a value in the "in" filter,
        // and the map below holds it once.
        for (DynamicObject entry : entries) {
            Long hisId = entry.getLong("salaryfilehis_id");
            if (hisId != null && hisId != 0) {
                hisIds.add(hisId);
            }
        }

        // With no usable ids, an empty map is returned and no query is run.
        if (hisIds.isEmpty()) {
            return new HashMap<>(0);
        }

        DynamicObject[] hisDataArr = BusinessDataServiceHelper.load("hsas_salaryfile",
                "id,employee.name,employee.empnumber,employee.id", new QFilter[]{
                new QFilter("id", "in", hisIds)
        });

        // Keyed by record id, so an entry whose history id matched no record simply has no key in
        // the map.
        Map<Long, DynamicObject> hisMap = new HashMap<>(hisDataArr.length);
        for (DynamicObject his : hisDataArr) {
            if (!SWCObjectUtils.isEmpty(his)) {
                hisMap.put(his.getLong("id"), his);
            }
        }
        return hisMap;
    }

    /**
     * 查询是否已存在相同人员账户信息
     *
     * @param employeeId 人员ID
     * @param bankCardNum 账号
     * @return 如果存在，返回当前版本的账户信息，否则返回null
     */
    public static DynamicObject queryExistBankCard(Long employeeId, String bankCardNum) {
        // Only the current, undeleted version of a card with this employee and number counts as
        // existing; older versions with the same number are ignored.
        QFilter[] filters = new QFilter[]{
                new QFilter("employee.id", "=", employeeId),
                new QFilter("bankcardnum", "=", bankCardNum),
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("isdelete", "=", "0")
        };
        return BusinessDataServiceHelper.loadSingle("hsbs_perbankcard", filters);
    }

    /**
     * 根据ID查询人员账户信息
     *
     * @param bankCardId 人员账户ID
     * @return 人员账户信息
     */
    public static DynamicObject queryBankCardById(Long bankCardId) {
        // A null or zero id returns null without querying, the same result as a card that is not
        // found.
        if (bankCardId == null || bankCardId == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("hsbs_perbankcard",
                "id,boid,iscurrentversion,sourcevid,status,employee,bankcardnum,bankdeposit,username," +
                        "accountrelation,cardpurpose,description", new QFilter[]{
                        new QFilter("id", "=", bankCardId)
                });
    }

    /**
     * 创建人员账户信息
     *
     * @param employeeId  人员ID
     * @param fieldValues 字段值
     * @return 操作结果
     */
    public static OperationResult createBankCard(Long employeeId, Map<String, Object> fieldValues) {
        DynamicObject newBankCard = BusinessDataServiceHelper.newDynamicObject("hsbs_perbankcard");
        newBankCard.set("employee_id", employeeId);
        newBankCard.set("creator", RequestContext.get().getCurrUserId());
        // The map is applied after employee and creator are set, so a map key such as
        // "employee_id" overrides them.
        setFieldValues(newBankCard, fieldValues);

        OperateOption option = OperateOption.create();
        // The "ishasright" option is passed to the save operation along with the single new card.
        option.setVariableValue("ishasright", "true");
        return OperationServiceHelper.executeOperate("save", "hsbs_perbankcard",
                new DynamicObject[]{newBankCard}, option);
    }

    /**
     * 变更人员账户信息（生成新版本）
     *
     * @param existBankCard 当前版本的账户信息
     * @param fieldValues   新的字段值
     * @return 操作结果
     */
    public static OperationResult changeBankCard(DynamicObject existBankCard,
                                                 Map<String, Object> fieldValues) {
        // The new version copies identity fields from the current card and records its id as
        // sourcevid. It is not marked current and gets datastatus "-3"; "confirmchange" then runs
        // on it.
        DynamicObject newVersion = BusinessDataServiceHelper.newDynamicObject("hsbs_perbankcard");
        newVersion.set("employee_id", existBankCard.getLong("employee_id"));
        newVersion.set("number", existBankCard.getString("number"));
        newVersion.set("enable", existBankCard.getString("enable"));
        newVersion.set("boid", existBankCard.getLong("boid"));
        newVersion.set("sourcevid", existBankCard.getLong("id"));
        newVersion.set("iscurrentversion", Boolean.FALSE);
        newVersion.set("datastatus", "-3");
        // Applied last, so any copied field (boid, number, enable and so on) is replaced by a map
        // value with the same key.
        setFieldValues(newVersion, fieldValues);

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        // Both permission-skip variables, plus ishasright, are set in the options given to
        // confirmchange.
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        return OperationServiceHelper.executeOperate("confirmchange", "hsbs_perbankcard",
                new DynamicObject[]{newVersion}, option);
    }

    /**
     * Sets every map entry by property name with no filtering, so each key must be a valid
     * hsbs_perbankcard property.
     */
    private static void setFieldValues(DynamicObject bankCard, Map<String, Object> fieldValues) {
        fieldValues.forEach(bankCard::set);
    }

    /**
     * 更新账号修改单明细-修改后发放账号
     *
     * @param entryId      账号修改单明细ID
     * @param bankCardId 人员发放账号ID
     */
    public static void updateEntryModifyBankCard(Long entryId, Long bankCardId) {
        // Direct SQL write, with no platform save operation, of the column that
        // queryEntryModifyBankCardId reads back.
        DB.execute(DBRoute.of("swc"),
                "UPDATE t_hsas_acctmodifybillent SET fmodifyperbankcard = ? WHERE FEntryId = ?",
                new Object[]{bankCardId, entryId});
    }

    /**
     * 进行了实时修改后，获取账号修改单：修改后发放账号
     *
     * @param entryId 账号修改单明细ID
     * @return 人员发放账号ID，没有数据的话返回0
     */
    public static Long queryEntryModifyBankCardId(Long entryId) {
        // 正常情况下，都会有值的
        if (entryId == null || entryId == 0) {
            return 0L;
        }
        // JDBC getLong gives 0 for a SQL NULL, so a missing row and an empty column both come back
        // as 0L, never null.
        return (Long) DB.query(DBRoute.of("swc"),
                "SELECT fmodifyperbankcard FROM t_hsas_acctmodifybillent WHERE FEntryId = ?",
                new Object[]{entryId}, rs -> rs.next() ? rs.getLong("fmodifyperbankcard") : 0L);
    }

    /**
     * 更新发放账号的附件
     *
     * @param bankCardId 人员发放账号ID
     * @param attachments 附件列表
     */
    public static void updateBankCardAttachment(Long bankCardId, List<Map<String, Object>> attachments) {
        // All current attachments on the card's "attachmentpanel" are removed first, so the final
        // set is exactly the given list.
        List<Map<String, Object>> oldAttachments = AttachmentServiceHelper.getAttachments("hsbs_perbankcard",
                bankCardId, "attachmentpanel");
        if (CollectionUtils.isNotEmpty(oldAttachments)) {
            for (Map<String, Object> att : oldAttachments) {
                AttachmentServiceHelper.remove("hsbs_perbankcard", bankCardId, att.get("uid"));
            }
        }

        // A null or empty list returns after the removal and leaves the card with no attachments.
        if (CollectionUtils.isEmpty(attachments)) {
            return;
        }

        // Each map is changed in place, so the caller's list is what gets uploaded and it keeps
        // the new url and uid values.
        for (int index = 0; index < attachments.size(); index++) {
            Map<String, Object> attach = attachments.get(index);
            String url = String.valueOf(attach.get("url"));
            String name = String.valueOf(attach.get("name"));
            // A temporary download URL is first saved into the file service under the card; any
            // other URL is kept unchanged.
            if (url.contains("tempfile/download.do?configKey")) {
                url = AttachmentServiceHelper.saveTempToFileService(url, "hsbs", "hsbs_perbankcard", bankCardId, name);
            }
            attach.put("url", url);

            // A dash-free UUID has 32 characters and is cut to 30, then the list index is added;
            // the third attachment gets 30 hex characters plus "-2", so uids stay distinct within
            // one call.
            String uid = UUID.randomUUID().toString().replace("-", "");
            uid = uid.length() > 30 ?
                    uid.substring(0, 30) : uid;
            attach.put("uid", uid + "-" + index);
            attach.put("entityNum", "hsbs_perbankcard");
            attach.put("fattachmentpanel", "attachmentpanel");
            attach.put("billPkId", String.valueOf(bankCardId));
            attach.put("lastModified", System.currentTimeMillis());
            SWCURLHelper.setAttachmentData(attach);
        }

        AttachmentServiceHelper.upload("hsbs_perbankcard", bankCardId, "attachmentpanel", attachments);
    }

    /**
     * 根据附件ID查询附件信息
     *
     * @param attIds 附件ID列表
     * @return 附件信息列表
     */
    public static List<Map<String, Object>> queryAttachmentsByIds(List<Long> attIds) {
        if (CollectionUtils.isEmpty(attIds)) {
            return new ArrayList<>(0);
        }

        // Ids that match nothing are dropped, and the result order follows the loaded records, not
        // attIds.
        DynamicObject[] attArr = BusinessDataServiceHelper.load("bd_attachment",
                "id,name,url,size", new QFilter[]{
                        new QFilter("id", "in", attIds)
                });

        List<Map<String, Object>> result = new ArrayList<>(attArr.length);
        for (DynamicObject att : attArr) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("name", att.getString("name"));
            map.put("url", att.getString("url"));
            // Size is copied as the raw stored object, with no type conversion.
            map.put("size", att.get("size"));
            result.add(map);
        }
        return result;
    }

    /**
     * Returns the decoded value of the first "path=" parameter. For example,
     * "…download?path=%2Fa%2Fb.png&x=1" gives "/a/b.png". A null or empty URL, or one without
     * "path=", is returned unchanged.
     */
    public static String extractFilePath(String url) {
        if (SWCStringUtils.isEmpty(url)) {
            return url;
        }

        String pathParam = "path=";
        int pathIdx = url.indexOf(pathParam);

        if (pathIdx < 0) {
            return url;
        }

        // Everything after "path=" is taken, then cut at the next "&", so later query parameters
        // are dropped.
        String path = url.substring(pathIdx + pathParam.length());
        // 去掉后面所有参数
        int ampIdx = path.indexOf("&");
        if (ampIdx > 0) {
            path = path.substring(0, ampIdx);
        }

        try {
            // If decoding throws, the raw undecoded path is returned instead.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (Exception e) {
            // ignore
        }

        return path;
    }
}
