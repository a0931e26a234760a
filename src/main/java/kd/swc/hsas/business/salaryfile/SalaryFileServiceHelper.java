/*
 * Supports three salary-file tasks: it turns changed file rows into person-change requests, keeps
 * the extension-field configuration entity in step with a submitted field list, and matches
 * request maps to salary files. Matching runs validateParam, which marks bad maps with
 * success=false, then filterRightParams. It then does one bulk query of file rows and one of
 * current-version business objects, and filters each map by status, file id, payroll group and end
 * date, writing the results back into that same map. The caller's whole list is returned, invalid
 * maps included, after a plugin hook has seen it.
 */
package kd.swc.hsas.business.salaryfile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileMatchExtPlugin;
import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileAfterMatchEventArgs;
import kd.swc.hsas.business.dataport.SalaryFileMatchExtService;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class SalaryFileServiceHelper {

    private static final Log LOG = LogFactory.getLog(SalaryFileServiceHelper.class);

    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MSG = "message";
    /**
     * These keys are seeded into the known-field set, so the sync never creates configuration rows
     * for them. A submitted field with one of these numbers takes the update path, and is changed
     * only if a stored row with that key also exists.
     */
    private static final String[] EXINCLUDE_FIELDS = new String[]{"description", "name", "id", "addtaxfilecheckbox", "isescrowstaff", "paystatus"};

    /**
     * 生成薪资档案信息变动记录
     * 
     * @param fileDys
     * @return
     */
    public static Map<String, Object> genPersonChangeForSalaryFile(List<DynamicObject> fileDys) {
        List<Map<String, Object>> genPersonParams = new ArrayList<>(10);
        Map<String, Object> genPersonParam = null;
        for (DynamicObject dataEntity : fileDys) {
            Long changeReason = dataEntity.getLong("changereason.id");
            // Rows whose change reason id is 0 are skipped, so only rows with a reason become
            // requests.
            if (changeReason != 0) {
                genPersonParam = new HashMap<>(16);
                // The request carries the business-object id (boid), not the version row id, and
                // uses the version's bsed as the change date.
                genPersonParam.put("salaryFileId", dataEntity.getLong("boid"));
                genPersonParam.put("changeReasonId", changeReason);
                genPersonParam.put("changeDate", dataEntity.getDate("bsed"));
                genPersonParams.add(genPersonParam);
            }
        }

        // Stays null, not an empty map, when no row has a change reason; PersonChangeService is
        // then never called, and callers must handle a null result.
        Map<String, Object> result = null;
        if (!genPersonParams.isEmpty()) {
            PersonChangeService personChangeService = new PersonChangeService();
            result = personChangeService.genPersonChangeForSalaryFile(genPersonParams);
        }
        return result;
    }

    /**
     * 薪资档案扩展字段初始化并返回扩展字段
     * 
     * @param param
     * @return
     */
    public static Map<String, Object> syncSalaryFileExtField(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        try {
            if (result.containsKey(KEY_SUCCESS)) {
                return result;
            }

            // Any exception from the core, including a cast failure on the "data" entry, is
            // reported through success=false and the exception message rather than thrown.
            Map<String, Object> datas = syncSalaryFileExtFieldCore(param);
            result.put(KEY_SUCCESS, Boolean.TRUE);
            // On success, "data" holds a map whose "presetDataMap" entry maps the entity name to
            // the ids that were saved or modified.
            result.put("data", datas);
        } catch (Exception ex) {
            LOG.error("SalaryFileServiceHelper...syncSalaryFileExtField.error：", ex);
            result.put(KEY_SUCCESS, Boolean.FALSE);
            result.put(KEY_MSG, ex.getMessage());
        }
        return result;
    }

    /**
     * 同步扩展字段，返回空的预置数据
     *
     * @param param
     * @return
     */
    public static Map<String, Object> syncExtFieldToDealColla(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        try {
            if (result.containsKey(KEY_SUCCESS)) {
                return result;
            }
            // Uses the same wrapper as syncSalaryFileExtField, but the core reads nothing from
            // param and always yields an empty presetDataMap.
            Map<String, Object> datas = syncExtFieldToDealCollaCore(param);
            result.put(KEY_SUCCESS, Boolean.TRUE);
            result.put("data", datas);
        } catch (Exception ex) {
            LOG.error("SalaryFileServiceHelper...syncExtFieldToDealColla.error：", ex);
            result.put(KEY_SUCCESS, Boolean.FALSE);
            result.put(KEY_MSG, ex.getMessage());
        }
        return result;
    }

    private static Map<String, Object> syncExtFieldToDealCollaCore(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> presetDataMap = new HashMap<>();

        result.put("presetDataMap", presetDataMap);
        return result;
    }

    private static Map<String, Object> syncSalaryFileExtFieldCore(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> presetDataMap = new HashMap<>();

        // presetDataMap is filled in place; it stays empty when the submitted "data" list is
        // missing or empty.
        dealSalaryFileExtField(param, presetDataMap);

        result.put("presetDataMap", presetDataMap);
        return result;
    }

    private static void dealSalaryFileExtField(Map<String, Object> param, Map<String, Object> presetDataMap) {
        // 保存的扩展字段id
        List<Long> setIds = new ArrayList<>(10);
        // 新增薪资档案扩展字段配置
        List<DynamicObject> waitSaveDys = new ArrayList<>(10);
        // 变更扩展字段
        List<DynamicObject> waitModifyDys = new ArrayList<>(10);

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfileextfield");
        // Every configuration row is loaded with no filter, so the known-key set and the disable
        // candidates reflect the whole table.
        DynamicObject[] existsDyArr = serviceHelper.query(SWCEntityServiceHelper.getSelectProperties(serviceHelper.getEntityName()), null);
        // 已存在的扩展字段及排除字段
        Set<String> existsField = new HashSet<>(16);
        // 已存在的扩展字段map<fieldKey, dy>
        Map<String, DynamicObject> existsFieldMap = new HashMap<>(16);
        existsField.addAll(Arrays.asList(EXINCLUDE_FIELDS));
        // 待删除的扩展字段map
        Map<String, DynamicObject> waitDeleteDyMap = new HashMap<>(16);
        for (DynamicObject dy : existsDyArr) {
            // Only the part before the first dot is kept, so a stored "xxx.number" key is indexed
            // as "xxx". That matches the bare number sent for a BasedataField.
            String fileKey = dy.getString("fieldkey").split("\\.")[0];
            existsField.add(fileKey);
            existsFieldMap.put(fileKey, dy);
            // 仅对来源方式为新增的薪资档案扩展字段进行删除操作
            if ("30".equals(dy.getString("source"))) {
                waitDeleteDyMap.put(fileKey, dy);
            }
        }

        // The highest stored index seeds the counter, and new rows continue from it. With an empty
        // table, numbering starts at 1001 because the counter is raised before use; if the top
        // index is 1005, two new fields get 1006 and 1007.
        DynamicObject setLastDy = serviceHelper.queryOne("index", null, "index desc");
        // 序号从1000开始
        int maxIndex = 1000;
        if (setLastDy != null) {
            maxIndex = setLastDy.getInt("index");
        }

        List<Map<String, Object>> fields = (List<Map<String, Object>>) param.get("data");
        // Returning here skips every save, so an empty list neither adds nor disables anything.
        if (fields == null || fields.size() == 0) {
            return;
        }

        // Each submitted field is removed from the disable candidates before the type check. A
        // field of a skipped type therefore still keeps its existing row enabled.
        for (Map<String, Object> field : fields) {
            String fieldkey = String.valueOf(field.get("number"));
            String type = String.valueOf(field.get("type"));
            Boolean isDelete = (Boolean) field.get("delete");

            // 移除待删除的项
            waitDeleteDyMap.remove(fieldkey);
            // 对于扩展字段跳过以下类型
            if ("BasedataPropField".equals(type) || "MulBasedataField".equals(type) || "AttachmentPanelAp".equals(type) || "DateTimeField".equals(type)) {
                continue;
            }

            // existsField also holds the EXINCLUDE_FIELDS names, so those never produce a new row.
            if (!existsField.contains(fieldkey)) {
                // 新增
                DynamicObject setDy = serviceHelper.generateEmptyDynamicObject();
                // 基础资料取其Number
                if ("BasedataField".equals(type)) {
                    // The ".number" suffix is stripped again by the split on load, so the next
                    // sync finds this row under the bare field number.
                    setDy.set("fieldkey", fieldkey + ".number");
                } else {
                    setDy.set("fieldkey", fieldkey);
                }
                setDy.set("fieldname", field.get("name"));
                setDy.set("isimport", "1");
                setDy.set("isexport", "1");
                setDy.set("source", "30");
                setDy.set("enable", "1");
                // The counter is raised before it is assigned, so each new row gets one more than
                // the previous highest index.
                maxIndex = maxIndex + 1;
                setDy.set("index", maxIndex);
                setDy.set("creator", RequestContext.get().getCurrUserId());

                waitSaveDys.add(setDy);
            } else {
                // 更新
                DynamicObject fieldConfDy = existsFieldMap.get(fieldkey);
                // This is null when the key came only from EXINCLUDE_FIELDS; such fields are
                // ignored.
                if (fieldConfDy != null) {
                    // 标识删除时设置为不启用
                    fieldConfDy.set("fieldname", field.get("name"));
                    // The name is always refreshed. The delete flag can only disable a row: a
                    // false flag does not set enable back to "1" on a disabled row.
                    if (Boolean.TRUE.equals(isDelete)) {
                        fieldConfDy.set("enable", "0");
                    }

                    // Every matched existing field is saved again, even when its name and enable
                    // value are unchanged.
                    waitModifyDys.add(fieldConfDy);
                }
            }
        }

        // The remaining candidates are source-"30" rows missing from the submitted list. Rows
        // already disabled are skipped, so they are not saved again.
        for (DynamicObject dy : waitDeleteDyMap.values()) {
            if ("0".equals(dy.get("enable"))) {
                continue;
            }

            dy.set("enable", "0");
            waitModifyDys.add(dy);
        }

        // New rows are saved first, then modified ones. The ids below are collected only after
        // both saves.
        serviceHelper.save(waitSaveDys.toArray(new DynamicObject[0]));
        serviceHelper.save(waitModifyDys.toArray(new DynamicObject[0]));

        waitSaveDys.forEach(o2 -> setIds.add(o2.getLong("id")));
        waitModifyDys.forEach(o2 -> setIds.add(o2.getLong("id")));

        // The id list is keyed by the entity name "hsas_salaryfileextfield".
        presetDataMap.put(serviceHelper.getEntityName(), setIds);
    }

    /**
     * 匹配薪资档案
     *
     * @param params
     * @param collectFileMap
     * @return
     */
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params, Map<Long, DynamicObject> collectFileMap) {
        // currTime only tags the start and end log lines of one call.
        long currTime = System.currentTimeMillis();
        LOG.info("SalaryFileServiceHelper matchSalaryFile {} params is: {}", currTime, params);
        // validateParam changes the maps in place, and filterRightParams keeps those not marked
        // success=false. Invalid maps still come back in the returned list, carrying their message
        // but no match keys.
        validateParam(params);

        List<Map<String, Object>> rightParams = filterRightParams(params);

        DynamicObject[] allFileBoAndVers = queryfileInfos(rightParams);
        // Keeps rows with paystatus "1". For status "C" only non-current versions count, while for
        // other statuses all versions count. A "C" file with a current row and two older rows
        // therefore contributes only the two older rows.
        List<DynamicObject> collectFileVerOrBos = Arrays.stream(allFileBoAndVers).filter(o -> "1".equals(o.getString("paystatus"))).filter(o -> {
            // 状态为C时只取非当前版本
            return "C".equals(o.getString("status")) && !o.getBoolean("iscurrentversion") || !"C".equals(o.getString("status"));
        }).collect(Collectors.toList());
        // Each row is indexed under both its assignment id and its empposorgrel id, as strings.
        Map<String, List<DynamicObject>> fileVerOrBosMap = getFileMap(collectFileVerOrBos);

        Set<Long> boidSet = new HashSet<>(16);
        // boids are taken from all queried rows, not only the filtered ones, so fileBoMap and
        // collectFileMap can hold business objects that no candidate refers to.
        for (DynamicObject dy : allFileBoAndVers) {
            Long boid = dy.getLong("boid");
            if (boid != null && boid > 0) {
                boidSet.add(boid);
            }
        }

        Map<Long, DynamicObject> fileBoMap = new HashMap<>(16);
        if (!boidSet.isEmpty()) {
            // Loads the current, valid-status business object for each boid. A candidate whose
            // boid has none is skipped later with an error log.
            DynamicObject[] fileBos = queryFileBosByIds(new ArrayList<>(boidSet));
            for (DynamicObject bo : fileBos) {
                fileBoMap.put(bo.getLong("id"), bo);
            }
        }

        // 可能包含档案版本的当前档案信息和档案信息bo
        List<DynamicObject> fileVerOrBos = null;
        // 匹配后所有的档案version或者bo
        List<DynamicObject> matchSalaryFileVerOrBos = new ArrayList<>(10);
        // The "One" collections gather candidates that pass the status, file id and group checks,
        // whatever their end date; they feed the fallback below.
        List<DynamicObject> matchSalaryFileVerOrBosOne = new ArrayList<>(10);
        LOG.info("SalaryFileServiceHelper matchSalaryFile start query!");
        for (Map<String, Object> param : rightParams) {
            // 每个参数单独匹配
            matchSalaryFileVerOrBos.clear();
            matchSalaryFileVerOrBosOne.clear();
            String keyEmpPosOrgRel = String.valueOf(param.get("empPosOrgRelId"));
            String keyAssignment = String.valueOf(param.get("assignmentId"));
            // The empPosOrgRel lookup takes precedence; the assignment id is used only when no
            // rows were found under it.
            fileVerOrBos = fileVerOrBosMap.get(keyEmpPosOrgRel);
            if (fileVerOrBos == null) {
                fileVerOrBos = fileVerOrBosMap.get(keyAssignment);
            }
            if (fileVerOrBos == null) {
                LOG.info("SalaryFileServiceHelper matchSalaryFile fileInfos is null");
                // No match keys are written, only a row count of 0.
                param.put("queryRowCount", 0);
                continue;
            }
            // validateParam has already rejected non-Long ids for these maps and turned a string
            // endDate into a Date.
            Long salaryFileId = (Long) param.get("salaryFileId");
            Long payrollGrpId = (Long) param.get("payrollGrpId");
            Date endDate = (Date) param.get("endDate");
            // A null or empty status list is checked against the default status "C", which the
            // query also adds for such a map.
            List<String> status = (List<String>) param.get("status");
            if (status == null || status.isEmpty()) {
                status = Arrays.asList("C");
            }
            // 匹配到的档案id（去重）
            Set<Long> matchSalaryFileIds = new LinkedHashSet<>(10);
            // 匹配到的档案
            Set<DynamicObject> matchSalaryFileBos = new LinkedHashSet<>(10);
            // 匹配到的档案（无日期过滤）
            Set<DynamicObject> matchSalaryFileBosOne = new LinkedHashSet<>(10);

            // Candidates keep the bsled ascending order of the query, so first and last in the
            // lists below mean earliest and latest ending.
            for (DynamicObject fileInfo : fileVerOrBos) {
                Long salaryFileIdDB = fileInfo.getLong("boid");
                DynamicObject fileDy = fileBoMap.get(salaryFileIdDB);
                if (fileDy == null) {
                    LOG.error("SalaryFileServiceHelper.matchSalaryFile error.params..{}..{}", salaryFileIdDB, params);
                    continue;
                }
                Long payrollGrpIdDB = fileInfo.getLong("payrollgroup.id");
                Date bsledDB = fileInfo.getDate("bsled");

                if (status != null && !status.isEmpty()) {
                    // The status checked is that of the candidate row.
                    if (!status.contains(fileInfo.getString("status"))) {
                        LOG.info("SalaryFileServiceHelper matchSalaryFile status match fail..{}..{}", status, fileDy.getString("status"));
                        continue;
                    }
                }
                // A null or 0 file id means this check is skipped; the same holds for the group id
                // below.
                if (salaryFileId != null && salaryFileId != 0) {
                    if (!salaryFileIdDB.equals(salaryFileId)) {
                        LOG.info("SalaryFileServiceHelper matchSalaryFile salaryFileId match fail..{}..{}", salaryFileId, salaryFileIdDB);
                        continue;
                    }
                }

                if (payrollGrpId != null && payrollGrpId != 0) {
                    if (!payrollGrpIdDB.equals(payrollGrpId)) {
                        LOG.info("SalaryFileServiceHelper matchSalaryFile payrollGrpId match fail..{}..{}", payrollGrpId, payrollGrpIdDB);
                        continue;
                    }
                }
                matchSalaryFileVerOrBosOne.add(fileInfo);
                matchSalaryFileBosOne.add(fileDy);
                // 以上条件都匹配
                if (endDate != null) {
                    // A candidate ending before endDate is dropped, while one ending on endDate or
                    // later is kept.
                    if (endDate.after(bsledDB)) {
                        // 有终止日期
                        LOG.info("SalaryFileServiceHelper matchSalaryFile date match fail..{}..{}", endDate, bsledDB);
                        continue;
                    }
                }

                // The LinkedHashSet counts several versions of one file once and keeps the bsled
                // order.
                matchSalaryFileIds.add(salaryFileIdDB);
                matchSalaryFileBos.add(fileDy);
                matchSalaryFileVerOrBos.add(fileInfo);
            }

            // Writes the first result; the endDate branches below may overwrite it.
            setMatchFileResult(param, matchSalaryFileIds, matchSalaryFileBos);
            if (endDate != null) {
                // 可能匹配到多个档案，找结束日期相同的档案
                if (matchSalaryFileIds.size() > 1) {
                    DynamicObject firstFileVerOrBo = matchSalaryFileVerOrBos.get(0);
                    findSameBsedDateFileFromFileVerOrBos(param, firstFileVerOrBo, matchSalaryFileVerOrBos, fileBoMap);
                }
                // 未匹配到档案结果，找结束日期相同的档案
                if (matchSalaryFileIds.isEmpty() && !matchSalaryFileBosOne.isEmpty()) {
                    DynamicObject lastFileVerOrBo = matchSalaryFileVerOrBosOne.get(matchSalaryFileVerOrBosOne.size() - 1);
                    findSameBsedDateFileFromFileVerOrBos(param, lastFileVerOrBo, matchSalaryFileVerOrBosOne, fileBoMap);
                }
            }
            // The same complete fileBoMap is copied in on every iteration.
            if (collectFileMap != null) {
                collectFileMap.putAll(fileBoMap);
            }
        }
        // The plugin hook receives the full list, invalid maps included.
        afterMatchSalaryFile(params);
        LOG.info("SalaryFileServiceHelper matchSalaryFile {} is end", currTime);
        return params;
    }

    /**
     * Collects the boid and current business object of every listed row whose bsled equals the
     * base row's, then replaces the map's match result with them.
     */
    private void findSameBsedDateFileFromFileVerOrBos(Map<String, Object> param,
            DynamicObject baseFileVerOrBo,
            List<DynamicObject> matchSalaryFileVerOrBos,
            Map<Long, DynamicObject> fileBoMap) {
        Set<Long> matchSalaryFileIdsTmp = new LinkedHashSet<>(10);
        Set<DynamicObject> matchSalaryFileBosTmp = new LinkedHashSet<>(10);
        for (DynamicObject fileVerOrBo : matchSalaryFileVerOrBos) {
            if (baseFileVerOrBo.getDate("bsled").equals(fileVerOrBo.getDate("bsled"))) {
                matchSalaryFileIdsTmp.add(fileVerOrBo.getLong("boid"));
                matchSalaryFileBosTmp.add(fileBoMap.get(fileVerOrBo.getLong("boid")));
            }
        }
        SalaryFileServiceHelper.setMatchFileResult(param, matchSalaryFileIdsTmp, matchSalaryFileBosTmp);
    }

    private static void setMatchFileResult(Map<String, Object> param, Set<Long> matchSalaryFileIds, Set<DynamicObject> matchSalaryFileBos) {
        // queryRowCount is the number of distinct files, not of version rows.
        param.put("queryRowCount", matchSalaryFileIds.size());
        param.put("matchSalaryFileIds", matchSalaryFileIds);
        List<DynamicObject> tmpMatchSalaryFileBos = new ArrayList<>(2);
        // matchSalaryFileId is written only for exactly one match; with zero or several, only the
        // id set and count are written.
        if (matchSalaryFileIds.size() == 1) {
            param.put("matchSalaryFileId", new ArrayList<>(matchSalaryFileIds).get(0));
            tmpMatchSalaryFileBos.add(new ArrayList<>(matchSalaryFileBos).get(0));
        } else {
            tmpMatchSalaryFileBos.addAll(matchSalaryFileBos);
        }

        // The business-object list is attached only when the caller put the
        // "return_matchSalaryFileDyObj" key, whatever its value.
        if (param.containsKey("return_matchSalaryFileDyObj")) {
            param.put("matchSalaryFileBos", tmpMatchSalaryFileBos);
        }
    }

    private void afterMatchSalaryFile(List<Map<String, Object>> params) {
        // 匹配完成后事件
        ISalaryFileMatchExtPlugin iSalaryFileMatchExtService = new SalaryFileMatchExtService();
        SalaryFileAfterMatchEventArgs eventArgs = new SalaryFileAfterMatchEventArgs(params);
        // SalaryFileMatchExtService is passed to the proxy factory together with the plugin
        // interface.
        HRPluginProxy<ISalaryFileMatchExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(iSalaryFileMatchExtService,
                ISalaryFileMatchExtPlugin.class, ISalaryFileMatchExtPlugin.class.getName(), null);
        // Runs afterMatchSalaryFile with arguments built from the whole params list, once, after
        // every map has been matched.
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.afterMatchSalaryFile(eventArgs);
            return null;
        });
    }

    private void validateParam(List<Map<String, Object>> params) {
        // Messages are loaded once per call and shared by all maps.
        String depEmpIdMsg = ResManager.loadKDString("组织分配ID（assignmentId）和任职经历ID（empPosOrgRelId）必填其一。", "SalaryFileServiceHelper_0", "swc-hsas-business", new Object[0]);
        String salaryFileIdMsg = ResManager.loadKDString("薪资档案ID（salaryFileId）类型应为Long。", "SalaryFileServiceHelper_1", "swc-hsas-business", new Object[0]);
        String payrollGrpIdMsg = ResManager.loadKDString("薪资核算组ID（payrollGrpId）类型应为Long。", "SalaryFileServiceHelper_2", "swc-hsas-business", new Object[0]);
        String endDateMsg = ResManager.loadKDString("结束日期需为日期类型。", "SalaryFileServiceHelper_3", "swc-hsas-business", new Object[0]);
        String statusMsg = ResManager.loadKDString("状态“status”类型应为“List”。", "SalaryFileServiceHelper_4", "swc-hsas-business", new Object[0]);

        Object endDate;
        // For each map the first failing check writes success=false and its message, and the later
        // checks are skipped.
        for (Map<String, Object> param : params) {
            Object assignmentId = param.get("assignmentId");
            Object empPosOrgRelId = param.get("empPosOrgRelId");
            // A key that is present but holds null counts as absent.
            if (assignmentId == null && empPosOrgRelId == null) {
                param.put("success", false);
                param.put("message", depEmpIdMsg);
                continue;
            }
            Object salaryFileId = param.get("salaryFileId");
            if (salaryFileId != null) {
                if (!(salaryFileId instanceof Long)) {
                    param.put("success", false);
                    param.put("message", salaryFileIdMsg);
                    continue;
                }
            }
            Object payrollGrpId = param.get("payrollGrpId");
            if (payrollGrpId != null) {
                if (!(payrollGrpId instanceof Long)) {
                    param.put("success", false);
                    param.put("message", payrollGrpIdMsg);
                    continue;
                }
            }
            endDate = param.get("endDate");
            if (endDate != null) {
                if (!(endDate instanceof Date)) {
                    try {
                        // A non-Date endDate is parsed from its string form and stored back, so
                        // later casts to Date work.
                        Object endDateNew = SWCDateTimeUtils.parseDate(String.valueOf(endDate));
                        param.put("endDate", endDateNew);
                    } catch (ParseException ex) {
                        SalaryFileServiceHelper.LOG.error(ex);
                        param.put("success", false);
                        param.put("message", endDateMsg);
                        continue;
                    }
                }
            }
            Object status = param.get("status");
            if (status != null) {
                if (!(status instanceof List)) {
                    param.put("success", false);
                    param.put("message", statusMsg);
                }
            }
        }
    }

    /**
     * 过滤错误参数
     *
     * @param params
     */
    private List<Map<String, Object>> filterRightParams(List<Map<String, Object>> params) {
        // Keeps maps without a success key or with success true, so a caller-supplied true also
        // passes. The returned list holds the same map objects.
        return params.stream().filter(p -> {
            Object success = p.get("success");
            if (success == null || (Boolean) success)
                return true;
            else
                return false;
        }).collect(Collectors.toList());
    }

    /**
     * 匹配薪资档案
     *
     * @param params
     * @return
     */
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params) {
        // This overload passes null, so no business objects are copied out.
        return matchSalaryFile(params, null);
    }

    /**
     * 获取档案
     *
     * @param params
     * @return
     */
    private DynamicObject[] queryfileInfos(List<Map<String, Object>> params) {
        // Builds one combined filter for all params together, rather than one query per map.
        Set<String> status = new HashSet<>(16);
        List<Long> assignmentIdList = new ArrayList<>(10);
        List<Long> empposorgrelIdList = new ArrayList<>(10);
        for (Map<String, Object> param : params) {
            if (param.get("assignmentId") != null) {
                assignmentIdList.add(Long.parseLong(String.valueOf(param.get("assignmentId"))));
            }
            if (param.get("empPosOrgRelId") != null) {
                empposorgrelIdList.add(Long.parseLong(String.valueOf(param.get("empPosOrgRelId"))));
            }

            List<String> statusTmp = (List<String>) param.get("status");
            if (statusTmp != null && !statusTmp.isEmpty()) {
                status.addAll(statusTmp);
            } else {
                // A map without a status list adds "C" to the shared status set.
                status.add("C");
            }
        }

        QFilter filterStatus = new QFilter("salaryfile.status", "in", status);
        // 数据状态有效
        ArrayList<String> dataValidStatus = SWCHisBaseConstants.getValidStatus();
        dataValidStatus.add("-3");
        QFilter validStatusFilter = new QFilter("datastatus", "in", dataValidStatus);
        // Rows must also have a valid data status, with "-3" added to the standard valid set.
        filterStatus.and(validStatusFilter);

        // 筛选分配档案
        QFilter filterPerson = null;
        if (!assignmentIdList.isEmpty()) {
            filterPerson = new QFilter("assignment.id", "in", assignmentIdList);
        }

        // 筛选任职经历档案
        if (!empposorgrelIdList.isEmpty()) {
            QFilter filterEmpposorgrel = new QFilter("empposorgrel.id", "in", empposorgrelIdList);
            filterPerson = filterPerson == null ? filterEmpposorgrel : filterPerson.or(filterEmpposorgrel);
        }
        if (filterPerson != null) {
            filterStatus.and(filterPerson);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Results are ordered by bsled, which the matching relies on for its first and last
        // choices.
        return helper.query(SWCEntityServiceHelper.getSelectProperties(helper.getEntityName()), new QFilter[] {filterStatus}, "bsled");
    }

    /**
     * 通过档案的boid获取对应的当前版本BO
     *
     * @param boidList
     * @return
     */
    private DynamicObject[] queryFileBosByIds(List<Long> boidList) {
        // Business objects are found by id equal to boid, current version only, with the same
        // data-status rule as queryfileInfos.
        QFilter filterId = new QFilter("id", "in", boidList);
        QFilter filterIsCurrentVersion = new QFilter("iscurrentversion", "=", true);
        // 数据状态有效
        ArrayList<String> dataValidStatus = SWCHisBaseConstants.getValidStatus();
        dataValidStatus.add("-3");
        QFilter validStatusFilter = new QFilter("datastatus", "in", dataValidStatus);
        filterId.and(filterIsCurrentVersion);
        filterId.and(validStatusFilter);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        return helper.query(SWCEntityServiceHelper.getSelectProperties(helper.getEntityName()), new QFilter[]{filterId}, "bsled");
    }

    private Map<String, List<DynamicObject>> getFileMap(List<DynamicObject> collectFileVerOrBos) {
        Map<String, List<DynamicObject>> fileMap = new HashMap<>(10);
        // 将相同assignment.id的档案放到一起，或者将相同empposorgrel.id的档案放到一起
        for (DynamicObject fileVerOrBo : collectFileVerOrBos) {
            putToFileMap("assignment.id", fileVerOrBo, fileMap);
            putToFileMap("empposorgrel.id", fileVerOrBo, fileMap);
        }
        return fileMap;
    }

    private void putToFileMap(String propKey, DynamicObject fileVerOrBo, Map<String, List<DynamicObject>> fileMap) {
        String key = fileVerOrBo.getString(propKey);
        List<DynamicObject> filesTemp = fileMap.get(key);
        if (filesTemp == null) {
            filesTemp = new ArrayList<>(10);
            fileMap.put(key, filesTemp);
        }
        // Appending keeps the incoming bsled order within each list.
        filesTemp.add(fileVerOrBo);
    }

    /**
     * 匹配薪资档案
     *
     * @param params
     * @return
     */
    public List<Map<String, Object>> matchSalaryFileAndValidate(List<Map<String, Object>> params) {

        // Delegates to matchSalaryFile, so validation and matching are the same as there.
        List<Map<String, Object>> matchSalaryFile = matchSalaryFile(params);
        return matchSalaryFile;
    }
}
