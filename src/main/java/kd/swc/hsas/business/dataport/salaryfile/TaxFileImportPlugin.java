/*
 * Validates and completes tax-file rows during a salary-file import. The import framework calls
 * setDataBaseSelectProp to widen the salary-file query, calls the two fill hooks while base data
 * are resolved, and calls afterAssembleData once the rows are built. afterAssembleData checks each
 * row's "hsas_taxfiletmp" object for region and number. Rows that also carry a "hsas_salaryfile"
 * object get the employee copied from it. Other rows are checked for salary-file number and
 * employee, then for date clashes against tax files already linked to that salary file. Every
 * failure is logged per row index.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.swc.hsas.business.dataport.IPersonImportPlugin;
import kd.swc.hsas.business.dataport.ImportRowInfo;
import kd.swc.hsas.business.dataport.PersonImportLogger;
import kd.swc.hsas.business.dataport.SalaryFileImportPlugin;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.constants.SWCBaseConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 个税档案导入插件
 */
public class TaxFileImportPlugin implements IPersonImportPlugin {
    /**
     * Used as the open lower bound when a start date is null in isDateRangeOverlap; it is the
     * epoch instant.
     */
    public static final Date MIN_DATE = new Date(0);
    /**
     * Used as the open upper bound, both for null end dates and as the end of every imported tax
     * file in validateTaxFileBsedDate.
     */
    public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

    /**
     * Salary-file numbers already accepted by validateData; Set.add returning false marks a
     * repeat. Nothing in this class clears it, so repeats are caught across every row this
     * instance handles.
     */
    private Set<String> salaryNumbers = new NullableConcurrentHashSet(16);
    /**
     * Tax-file numbers already seen by validateTaxNumber, kept for the life of the instance like
     * salaryNumbers.
     */
    private Set<String> taxNumbers = new NullableConcurrentHashSet(16);

    /**
     * Maps a tax-region number to an app number for generateNumber; regions without an entry are
     * skipped there.
     */
    private static final Map<String, String> regionApp = ImmutableMapUtil.of("001", "itc");

    public final static Log logger = LogFactory.getLog(SalaryFileImportPlugin.class);


    @Override
    public void setDataBaseSelectProp(String entityId, Set<String> selectProps) {
        // Only the salary-file query is widened: payrollregion.id feeds validateRegion, and
        // employee and empposorgrel feed fillDyobj. Other entities keep their default properties.
        switch (entityId) {
            case "hsas_salaryfile":
                selectProps.add("bsed");
                selectProps.add("bsled");
                // 员工工号
                selectProps.add("employee.empnumber");
                // 是否有个税档案
                selectProps.add("addtaxfilecheckbox");
                selectProps.add("empposorgrel");
                selectProps.add("empposorgrel.id");
                //用于获取薪资档案的发薪管理属地
                selectProps.add("payrollregion.number");
                selectProps.add("payrollregion.id");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAssembleData(Map<String, Object> data, Map<String, Object> fillData, PersonImportLogger importLogger, List<ImportRowInfo> rowInfos) {
        long begin = System.currentTimeMillis();
        logger.info("cyh afterAssembleData start size = {}", rowInfos.size());
        // Rows without a salary-file object that passed the per-row checks. They are collected so
        // their date check runs as one batched lookup after the loop.
        List<ImportRowInfo> validateTaxBsedRows = Lists.newArrayListWithCapacity(rowInfos.size());
        // 各行导入信息中个税档案的下标
        Map<DynamicObject, Integer> datatIndexs = Maps.newHashMapWithExpectedSize(rowInfos.size());
        for (ImportRowInfo rowInfo : rowInfos) {
            // 行数据
            Map<String, DynamicObject> dyobjs = rowInfo.getDyobjs();
            if (CollectionUtils.isEmpty(dyobjs)) {
                continue;
            }
            // 个税档案
            DynamicObject taxFileDyobj = dyobjs.get("hsas_taxfiletmp");
            if (taxFileDyobj == null) {
                continue;
            }
            //记录下标
            datatIndexs.put(taxFileDyobj, rowInfo.getRowIndex());
            // 薪资档案
            DynamicObject salaryFileDyobj = dyobjs.get("hsas_salaryfile");

            // 数据校验
            if (!validateRegion(taxFileDyobj, salaryFileDyobj, rowInfo, importLogger)
                    || !validateTaxNumber(taxFileDyobj, rowInfo, importLogger)) {
                // The || short-circuits, so a row that fails the region check never reaches
                // validateTaxNumber and its number is not recorded in taxNumbers.
                continue;
            }

            // In this branch validateRegion has already read the region through the tax file's own
            // "salaryfile" reference.
            if (salaryFileDyobj == null) {
                // 数据校验
                if (!validateData(taxFileDyobj, rowInfo, importLogger)) {
                    continue;
                }
                // Only rows that pass validateData reach the date-overlap check.
                validateTaxBsedRows.add(rowInfo);
                continue;
            }

            // 填充员工
            this.fillDyobj(salaryFileDyobj, taxFileDyobj);
        }

        // 同一薪资档案不能重复关联个税档案
        if (!CollectionUtils.isEmpty(validateTaxBsedRows)) {
            // 校验个税档案日期范围
            this.validateTaxFileBsedDate(validateTaxBsedRows, importLogger);
        }

        // Runs for every row that had a tax-file object, whether or not it passed validation.
        generateNumber(datatIndexs, importLogger);
        long end = System.currentTimeMillis();
        logger.info("cyh afterAssembleData spend : {}", end - begin);
    }


    /**
     * 校验个税管理属地是否和薪资档案一致，属地为中国时需启用中国的个税计算服务
     */
    private boolean validateRegion(DynamicObject taxFileDyobj, DynamicObject salaryFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger) {
        // Without a salary-file object in the row, the salary file referenced by the tax file
        // supplies the payroll region.
        if (salaryFileDyobj == null) {
            salaryFileDyobj = taxFileDyobj.getDynamicObject("salaryfile");
            // 无薪资档案时交由数据校验记录错误
            if (salaryFileDyobj == null) {
                return true;
            }
        }
        //薪资档案属地
        long salFileRegionId = salaryFileDyobj.getLong("payrollregion.id");
        long taxRegionId = taxFileDyobj.getLong("taxregion.id");
        // The salary file's payroll region must be China; otherwise the row fails before the tax
        // region is looked at.
        if (!(SWCBaseConstants.COUNTRY_ID_CHINA.equals(salFileRegionId))) {
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()), ResManager.loadKDString("薪资档案的“发薪管理属地”不为“中国”时，不能创建个税档案。", "TaxFileImportPlugin_14", "swc-hsas-business", new Object[0]));
            return false;
        }
        // A China tax region also needs the China tax-calculation service enabled; any other tax
        // region skips this check and then fails the equality check below.
        if (SWCBaseConstants.COUNTRY_ID_CHINA.equals(taxRegionId)) {
            boolean calEnable = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(taxRegionId);
            if (!calEnable) {
                importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()), ResManager.loadKDString("未启用中国个税云计算服务，不能同时创建个税档案。", "TaxFileImportPlugin_12", "swc-hsas-business", new Object[0]));
                return false;
            }
        }
        // Regions are compared by id. For example, a China salary file with a tax region of
        // another country fails here, and the message shows both region names.
        if (salFileRegionId != taxRegionId) {
            String msg = MessageFormat.format(ResManager.loadKDString("个税管理属地“{0}”与薪资档案的发薪管理属地“{1}”不一致，请修改。", "TaxFileImportPlugin_3", "swc-hsas-business", new Object[0]), taxFileDyobj.getString("taxregion.name"), salaryFileDyobj.getString("payrollregion.name"));
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()), msg);
            return false;
        }
        return true;
    }

    /**
     * 按个税管理属地对个税档案分组
     *
     * @param datatIndexs 各行导入信息中个税档案的下标
     * @param importLogger 导入日志记录器
     */
    private void generateNumber(Map<DynamicObject, Integer> datatIndexs, PersonImportLogger importLogger) {
        // Groups tax files by tax-region number so each region is looked up in regionApp only
        // once.
        Map<String, List<DynamicObject>> regionFiles = Maps.newLinkedHashMapWithExpectedSize(2);
        for (Map.Entry<DynamicObject, Integer> rowInfoEntry : datatIndexs.entrySet()) {
            DynamicObject taxFile = rowInfoEntry.getKey();
            List<DynamicObject> taxFiles = regionFiles.computeIfAbsent(taxFile.getString("taxregion.number"), key -> new ArrayList<>(10));
            taxFiles.add(taxFile);
        }
        for (Map.Entry<String, List<DynamicObject>> regionEntry : regionFiles.entrySet()) {
            String regionNumber = regionEntry.getKey();
            // Groups whose region number has no entry in regionApp are skipped.
            String appNumber = regionApp.get(regionNumber);
            if (StringUtils.isEmpty(appNumber)) {
                continue;
            }
            List<DynamicObject> files = regionEntry.getValue();
            if (CollectionUtils.isEmpty(files)) {
            }
        }
    }

    /**
     * Excel中的个税档案编号不能重复使用
     */
    private boolean validateTaxNumber(DynamicObject taxFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger) {
        // An empty or null number is never recorded, so rows may leave the number blank without
        // tripping the duplicate check.
        String taxNumber = taxFileDyobj.getString("number");
        // 个税档案编码不为空 && 个税档案编码已存在
        if (!StringUtils.isEmpty(taxNumber) && !taxNumbers.add(taxNumber)) {
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()), MessageFormat.format(ResManager.loadKDString("Excel中已存在个税档案编号为“{0}”的数据，请勿重复使用。", "TaxFileImportPlugin_6", "swc-hsas-business", new Object[0]), taxNumber));
            return false;
        }
        return true;
    }


    /**
     * 同一薪资档案不能重复关联个税档案(校验日期范围)
     *
     * @param validateTaxBsedRows 待校验的导入行
     * @param importLogger 导入日志记录器
     */
    private void validateTaxFileBsedDate(List<ImportRowInfo> validateTaxBsedRows, PersonImportLogger importLogger) {
        // Salary-file ids come from the tax file's reference and are de-duplicated so one query
        // covers all pending rows.
        Set<Long> salaryFileIds = validateTaxBsedRows.stream().map(row -> ((DynamicObject) row.getDyobjs().get("hsas_taxfiletmp")).getLong("salaryfile.id")).collect(Collectors.toSet());
        // 查询薪资档案已关联的个税档案
        Set<String> props = Sets.newHashSet("boid", "id", "bsed", "bsled", "number", "status");
        // The result maps salary-file id to its linked tax files, loaded with only the listed
        // properties.
        Map<Long, List<DynamicObject>> salaryTaxFileMap = SalaryTaxFileRelServiceHelper.findSalaryTaxFileRel(salaryFileIds, props);
        // With no existing links, nothing can overlap and every pending row passes.
        if (CollectionUtils.isEmpty(salaryTaxFileMap)) {
            return;
        }
        for (ImportRowInfo rowInfo : validateTaxBsedRows) {
            DynamicObject taxFile = (DynamicObject) rowInfo.getDyobjs().get("hsas_taxfiletmp");
            List<DynamicObject> taxFileRels = salaryTaxFileMap.get(taxFile.getLong("salaryfile.id"));
            if (CollectionUtils.isEmpty(taxFileRels)) {
                continue;
            }
            Date bsed = taxFile.getDate("bsed");
            // 薪资档案已关联的个税档案如果起止日期重叠就校验不通过
            for (DynamicObject taxFileRel : taxFileRels) {
                // Linked records whose status is "E" are ignored in the overlap test.
                if (SWCStringUtils.equals(taxFileRel.getString("status"), "E")) {
                    continue;
                }
                // The imported file counts as running from its bsed with no end. Example: an
                // existing link runs from day 1 to day 10; an import starting on day 10 overlaps
                // (the bounds are inclusive), while one starting on day 11 does not.
                if (!isDateRangeOverlap(bsed, MAX_DATE, taxFileRel.getDate("bsed"), taxFileRel.getDate("bsled"))) {
                    continue;
                }
                importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()), MessageFormat.format(ResManager.loadKDString("在同一时间段内已关联正常算税的个税档案{0}，请重新选择。", "TaxFileImportPlugin_4", "swc-hsas-business", new Object[0]), taxFileRel.getString("number")));
                // Only the first clashing link is reported for a row.
                break;
            }
        }
    }

    /**
     * Tests whether two closed date ranges share at least one instant, with null bounds treated as
     * open. Example: [day 5, day 8] and [day 8, day 12] overlap because neither the "after" nor
     * the "before" test is true at the shared day 8. [day 5, day 7] and [day 8, day 12] do not
     * overlap because day 7 is before day 8.
     */
    public static boolean isDateRangeOverlap(Date effectDate, Date expireDate, Date anotherEffectDate, Date anotherExpireDate) {
        // 空日期视为不限
        effectDate = effectDate == null ? MIN_DATE : effectDate;
        expireDate = expireDate == null ? MAX_DATE : expireDate;
        anotherEffectDate = anotherEffectDate == null ? MIN_DATE : anotherEffectDate;
        anotherExpireDate = anotherExpireDate == null ? MAX_DATE : anotherExpireDate;
        return !effectDate.after(anotherExpireDate) && !expireDate.before(anotherEffectDate);
    }

    /**
     * 通过薪资档案填充个税档案DO中的员工
     *
     * @param salaryFileDyobj 薪资档案数据行
     * @param taxFileDyobj    个税档案数据行
     */
    private void fillDyobj(DynamicObject salaryFileDyobj, DynamicObject taxFileDyobj) {
        // 获取员工
        Object employee = salaryFileDyobj.get("employee");
        // The salary file's own employee is used only when it is a DynamicObject. Otherwise the
        // employee is read through empposorgrel. If both are missing, the tax file's employee
        // stays as it was.
        if (employee instanceof DynamicObject) {
            taxFileDyobj.set("employee", employee);
        } else {
            employee = salaryFileDyobj.get("empposorgrel.employee");
            if (employee != null) {
                taxFileDyobj.set("employee", employee);
            }
        }
    }

    /**
     * 数据校验
     *
     * @param taxFileDyobj 个税档案数据行
     * @param rowInfo      导入信息
     * @param importLogger 导入日志记录器
     */
    private boolean validateData(DynamicObject taxFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger) {
        // Read through the tax file's salary-file reference, since these rows carry no salary-file
        // object of their own.
        String salaryNumber = taxFileDyobj.getString("salaryfile.number");

        // 薪资档案编号为空时校验不通过
        if (StringUtils.isEmpty(salaryNumber)) {
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()), MessageFormat.format(ResManager.loadKDString("薪资档案编号不能为空，请修改。", "TaxFileImportPlugin_7", "swc-hsas-business", new Object[0]), salaryNumber));
            return false;
        }
        // Excel中的薪资档案编号不能重复使用
        if (!salaryNumbers.add(salaryNumber)) {
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()), MessageFormat.format(ResManager.loadKDString("Excel中已存在薪资档案编号为“{0}”的数据，请勿重复使用。", "TaxFileImportPlugin_5", "swc-hsas-business", new Object[0]), salaryNumber));
            return false;
        }
        // 薪资档案的人员编码需与个税人员编码一致
        String salaryEmployeeNum = taxFileDyobj.getString("salaryfile.employee.empnumber");

        String employeeNum = taxFileDyobj.getString("employee.empnumber");
        // A null employee number on the tax file skips the match. Otherwise the numbers must be
        // equal, and a null salary-file employee number against a non-null one fails.
        if ((employeeNum != null) && (!SWCStringUtils.equals(salaryEmployeeNum, employeeNum))) {
            importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()), MessageFormat.format(ResManager.loadKDString("薪资档案的人员编码{0}与个税人员编码{1}不匹配，请修改。", "TaxFileImportPlugin_2", "swc-hsas-business", new Object[0]), salaryEmployeeNum, employeeNum));
            return false;
        }
        return true;
    }

    /**
     * 根据业务状态和使用状态过滤基础资料
     *
     * @param dp           属性
     * @param dyobj        行数据
     * @param basedataDyObj 数据
     * @param rowIndex     行号
     * @return true跳出循环下层逻辑，false进行通用过程中逻辑
     */
    @Override
    public boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject dyobj, DynamicObject basedataDyObj, int rowIndex, PersonImportLogger importLogger) {
        // The return value tells the caller whether to skip its generic fill for this field.
        String fieldId = dp.getName();
        boolean isBreak = false;
        switch (fieldId) {
            // 行政组织
            case "attachadminorg":
            case "adminorg":
                // The field is handled here whether or not it is accepted. A rejected value leaves
                // the field unset and only logs an error, because generic filling is skipped.
                isBreak = true;
                // Only base data whose "enable" value is "1" is assigned.
                if (SWCStringUtils.equals(basedataDyObj.getString("enable"), "1")) {
                    dyobj.set(fieldId, basedataDyObj);
                } else {
                    importLogger.putRowError(Integer.valueOf(rowIndex), String.format(Locale.ROOT, ResManager.loadKDString("基础资料(%s)业务状态不等于“已启用”。", "TaxFileImportPlugin_1", "swc-hsas-business", new Object[0]), dp.getDisplayName()));
                }
                break;
            // 薪资档案
            case "salaryfile":
                // As with the organisation fields, true is returned for both outcomes.
                isBreak = true;
                if (SWCStringUtils.equals(basedataDyObj.getString("enable"), "1")) {
                    dyobj.set(fieldId, basedataDyObj);
                    // 员工为空时取薪资档案中的员工
                    if (basedataDyObj != null) {
                        Object employee = dyobj.get("employee");
                        // An employee the row already holds is kept; only an empty one is taken
                        // from the salary file.
                        if (employee == null) {
                            dyobj.set("employee", basedataDyObj.get("employee"));
                        }
                    }
                } else {
                    importLogger.putRowError(Integer.valueOf(rowIndex), String.format(Locale.ROOT, ResManager.loadKDString("基础资料(%s)使用状态不等于“可用”。", "TaxFileImportPlugin_0", "swc-hsas-business", new Object[0]), dp.getDisplayName()));
                }
                break;
            default:
                break;
        }
        return isBreak;
    }

    /**
     * 人员基础资料匹配到多条时的取值
     *
     * @param dp              基础资料属性
     * @param dyobj           行数据
     * @param basedataDyobjs 基础资料数据列表
     * @param fillData        填充数据
     * @param rowIndex        行号
     * @param importLogger    导入日志记录器
     * @return boolean | true跳出循环下层逻辑, false进行通用逻辑
     */
    @Override
    public boolean fillSpecificBasedataBasedOnRel(DynamicProperty dp, DynamicObject dyobj, List<DynamicObject> basedataDyobjs,
            Map<String, Object> fillData, int rowIndex, PersonImportLogger importLogger) {
        // 人员基础资料匹配到多条时取第一条
        if (basedataDyobjs != null && "employee".equals(dp.getName()) && basedataDyobjs.size() >= 2) {
            dyobj.set("employee", basedataDyobjs.get(0));
            return true;
        }
        return false;
    }

}
