/*
 * Builds the field layouts used to import and export salary files, alone or together with tax file
 * data, and opens the modal progress page for exports. Each public builder makes an
 * ImportEntityRel from a fixed field list and passes it through an extension hook via an HR plugin
 * proxy. All but the tax temp import then reshape the main entity's fields against the extra field
 * configuration stored in hsas_salaryfileextfield. That step keeps only configured, enabled,
 * well-formed keys, expands each import key into its export columns when exporting, and writes the
 * result back with setFieldKey. The static field arrays and maps are read-only state shared by all
 * callers.
 */
package kd.swc.hsas.business.dataport;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileExportExtPlugin;
import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileImportExtPlugin;
import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileExportEventArgs;
import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileImportEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 人员信息导入
 */
public class PersonImportHelper {

    /**
     * 当前版本人员导入支持的字段<br/>
     * 基本信息（5）
     */
    private static final String[] PERSON_FIELDS = new String[] {
        "empnumber",
        "name",
        "credentialstype.number",
        "credentialsnumber",
        "birthday"};

    /**
     * 当前版本人员导入支持的字段<br/>
     */
    private static final String[] PERSONAL_INFO_FIELDS = new String[] {
        "phone",
        "peremail",
        "nationality.name",
        "gender",
        "marriagestatus.name",
        "workplace.name",
        "joincompanydate",
        "beginservicedate"};

    /**
     * 当前版本人员导入支持的字段<br/>
     */
    private static final String[] EMP_POS_INFO_FIELDS = new String[] {
        "enterprise.name",
        "laborreltype.name",
        "position.number",
        "adminorg.number",
        "isprimary",
        "postype.name",
        "posstartdate",
        "posenddate"};

    /**
     * 当前版本人员导入支持的字段<br/>
     */
    private static final String[] DEP_EMP_FIELDS = new String[] {
            "orgteam.name",
            "dutyworkroles.name",
            "otclassify.number",
            "cmpemp.number",
            "isprimary",
            "postype.name",
            "startdate",
            "enddate",
            "assignno"
    };

    /**
     * 当前版本人员导入支持的字段<br/>
     * 用工异动
     */
    private static final String[] EMP_POS_INFO_ENT_FIELDS = new String[] {
        "laborrelstatus.name",
        "org.number",
        "jobscm.name",
        "job.number",
        "joblevel.name",
        "jobgrade.name",
        "entrydate",
        "regulardate",
        "quitdate",
        "lastworkdate",
        "lastworkday"};

    /**
     * 当前版本薪资档案导入支持的字段<br/>
     */
    private static final String[] SALARY_FILE_FIELDS_IMPORT = new String[]{
            "number",
            "employee.empnumber",
            "empposorgrel.number",
            "org.number",
            "payrollregion.number",
            "payrollgroup.name",
            "adminorg.number",
            "empgroup.number",
            "salarycalcstyle.name",
            "bsed",
            "changereason.name"
    };

    /**
     * 当前版本薪资档案导入支持的字段(税务档案信息用)<br/>
     */
    private static final String[] SALARY_FILE_FIELDS_FOR_TAXFILE_IMPORT = new String[]{
            "number",
            "employee.empnumber",
            "empposorgrel.number",
            "org.number",
            "payrollregion.number",
            "payrollgroup.name",
            "adminorg.number",
            "empgroup.number",
            "salarycalcstyle.name",
            "bsed",
            "changereason.name"
    };

    /**
     * 当前版本薪资档案导出支持的字段<br/>
     */
    private static final String[] SALARY_FILE_FIELDS_EXPORT = new String[]{
            "number",
            "employee.name",
            "employee.empnumber",
            "firstbsed",
            "bsled",
            "salarycalcstyle.name",
            "salarycalcstyle.number",
            "paystatus",
            "org.name",
            "org.number",
            "payrollregion.name",
            "payrollregion.number",
            "payrollgroup.name",
            "payrollgroup.number",
            "adminorg.name",
            "adminorg.number",
            "isescrowstaff",
            "empgroup.name",
            "empgroup.number",
            "empposorgrel.number",
            "empposorgrel.adminorg.name",
            "empposorgrel.adminorg.number",
            "status",
            "changereason.name",
            "modifier.name",
            "modifytime",
            "creator.name",
            "createtime"
    };
    /**
     * 当前版本税务档案暂存表导入支持的字段<br/>
     */
    private static final String[] TAX_FILE_TMP_IMPORT = {"number",
            "org.number","taxregion.number","empgroup.number","taxunit.number",
            "isescrowstaff","taxpayertype.number","emptype.number","empdate",
            "empsituation","isdeductexps","bsed"};

    /**
     * 当前版本税务档案导出支持的字段<br/>
     */
    private static final String[] TAX_FILE_TMP_EXPORT = {"number",
            "org.name","taxregion.name","empgroup.name","taxunit.name","taxunit.admindivision.name",
            "isescrowstaff","taxpayertypetmp.name","emptypetmp.name","empdatetmp","empsituationtmp",
            "isdeductexpstmp","bsed"
    };

    /**
     * Appended after the export expansion in dealImportEntityRel, so these audit columns always
     * close the configured export layout.
     */
    private static final List<String> SALARYFILE_LAST_EXPORT_FIELD = Arrays.asList("status", "modifier.name","modifytime",
            "creator.name","createtime");

    /**
     * Maps an import-style field key to the export columns it stands for. For example, "bsed"
     * becomes "firstbsed" and "bsled". It is used both to drop a disabled field's export columns
     * and to expand configured keys when exporting.
     */
    private static Map<String, List<String>> SALARYFILE_EXPORT_FIELD_MAP = new HashMap(16);

    static {
        // Keys that map to themselves, such as "number", are still listed so the expansion loop
        // keeps them in place instead of skipping them.
        SALARYFILE_EXPORT_FIELD_MAP.put("number", Collections.singletonList("number"));
        SALARYFILE_EXPORT_FIELD_MAP.put("employee.empnumber", Arrays.asList("employee.name", "employee.empnumber"));
        SALARYFILE_EXPORT_FIELD_MAP.put("empposorgrel.number", Arrays.asList("empposorgrel.number", "empposorgrel.adminorg.name", "empposorgrel.adminorg.number"));
        SALARYFILE_EXPORT_FIELD_MAP.put("org.number", Arrays.asList("org.name", "org.number"));
        SALARYFILE_EXPORT_FIELD_MAP.put("payrollregion.number", Arrays.asList("payrollregion.name", "payrollregion.number"));
        SALARYFILE_EXPORT_FIELD_MAP.put("payrollgroup.name", Arrays.asList("payrollgroup.name", "payrollgroup.number"));
        SALARYFILE_EXPORT_FIELD_MAP.put("adminorg.number", Arrays.asList("adminorg.name", "adminorg.number", "isescrowstaff"));
        SALARYFILE_EXPORT_FIELD_MAP.put("empgroup.number", Arrays.asList("empgroup.name", "empgroup.number"));
        SALARYFILE_EXPORT_FIELD_MAP.put("salarycalcstyle.name", Arrays.asList("salarycalcstyle.name", "salarycalcstyle.number", "paystatus"));
        SALARYFILE_EXPORT_FIELD_MAP.put("bsed", Arrays.asList("firstbsed", "bsled"));
        SALARYFILE_EXPORT_FIELD_MAP.put("changereason.name", Collections.singletonList("changereason.name"));
    }

    /**
     * Returns the last "/"-separated segment of the URL. For example, "a/b/file.xlsx" gives
     * "file.xlsx", and a URL with no slash is returned whole.
     */
    public static String getImportFileName(String url) {
        String[] splitUrl = url.split("\\/");
        // String.split drops trailing empty strings, so for "a/b/" the last element is "b" rather
        // than an empty name.
        return splitUrl[splitUrl.length-1];
    }

    /**
     * 薪资档案导入的实体关系
     */
    public static ImportEntityRel getSalaryFileImportEntityRel() {
        // The main entity uses the plain import field list and the "import_save" value. The
        // relation has no other entities.
        ImportEntity salaryFileEntity = new ImportEntity("hsas_salaryfile", "hsas", SALARY_FILE_FIELDS_IMPORT,"import_save");
        ImportEntityRel importEntityRel = new ImportEntityRel(salaryFileEntity, Collections.emptyList(), true);
        SalaryFileImportEventArgs args = new SalaryFileImportEventArgs(importEntityRel);
        ISalaryFileImportExtPlugin iSalaryFileImportExtService = new SalaryFileImportExtService();
        // The proxy wraps the default SalaryFileImportExtService, so the hook call below runs
        // against an extension when one is present.
        HRPluginProxy hrPluginProxy = HRPlugInProxyFactory.create(iSalaryFileImportExtService, ISalaryFileImportExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileImportExtPlugin", null);
        // The hook receives args and may change or replace its relation. That is why every later
        // step reads args.getImportEntityRel() rather than the local variable.
        hrPluginProxy.callReplaceIfPresent(c -> {
            ((ISalaryFileImportExtPlugin) c).afterBuildSalaryFileImportEntityRel(args);
            return null;
        });

        // Runs after the hook, so the stored field configuration is applied on top of any
        // extension changes.
        dealImportEntityRel(args.getImportEntityRel(), "import");

        return args.getImportEntityRel();
    }

    /**
     * 薪资档案和税务档案暂存表导入的实体关系
     */
    public static ImportEntityRel getSalaryAndTaxTempImportEntityRel() {
        // Copies the salary file import fields into an array one slot longer so the tax-file
        // checkbox key can sit at the end.
        String[] fileds = new String[SALARY_FILE_FIELDS_IMPORT.length + 1];
        System.arraycopy(SALARY_FILE_FIELDS_IMPORT, 0, fileds, 0, SALARY_FILE_FIELDS_IMPORT.length);
        // dealImportEntityRel later keeps this key even when the configured fields replace the
        // default list.
        fileds[SALARY_FILE_FIELDS_IMPORT.length] = "addtaxfilecheckbox";
        ImportEntity salaryFileEntity = new ImportEntity("hsas_salaryfile", "hsas", fileds,"import_save");
        // The tax temp entity receives the salary file entity name, "salaryfile", and the same
        // checkbox key that was appended to the main fields. Its own field list is the tax temp
        // import list.
        ImportEntity taxFileEntity = new ImportEntity("hsas_taxfiletmp", "hsas", TAX_FILE_TMP_IMPORT, "hsas_salaryfile", "salaryfile","addtaxfilecheckbox","import_save");
        List<ImportEntity> otherEntities = Lists.newArrayList(taxFileEntity);
        ImportEntityRel importEntityRel = new ImportEntityRel(salaryFileEntity, otherEntities, true);
        SalaryFileImportEventArgs args = new SalaryFileImportEventArgs(importEntityRel);
        ISalaryFileImportExtPlugin iSalaryFileImportExtService = new SalaryFileImportExtService();
        HRPluginProxy hrPluginProxy = HRPlugInProxyFactory.create(iSalaryFileImportExtService, ISalaryFileImportExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileImportExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(c -> {
            ((ISalaryFileImportExtPlugin) c).afterBuildSalaryAndTaxTempImportEntityRel(args);
            return null;
        });

        dealImportEntityRel(args.getImportEntityRel(), "import");

        return args.getImportEntityRel();
    }

    /**
     * 薪资档案导出的实体关系
     */
    public static ImportEntityRel getSalaryFileExportEntityRel() {
        // Export uses the wide export list, which already holds the expanded name/number pairs
        // that SALARYFILE_EXPORT_FIELD_MAP produces.
        ImportEntity salaryFileEntity = new ImportEntity("hsas_salaryfile", "hsas",
                SALARY_FILE_FIELDS_EXPORT);
        ImportEntityRel importEntityRel = new ImportEntityRel(salaryFileEntity, Collections.emptyList(), true);
        SalaryFileExportEventArgs args = new SalaryFileExportEventArgs(importEntityRel);
        ISalaryFileExportExtPlugin iSalaryFileExportExtService = new SalaryFileExportExtService();
        HRPluginProxy hrPluginProxy = HRPlugInProxyFactory.create(iSalaryFileExportExtService, ISalaryFileExportExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileExportExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(c -> {
            ((ISalaryFileExportExtPlugin) c).afterBuildSalaryFileExportEntityRel(args);
            return null;
        });

        // "export" selects the isexport flag and the expansion through
        // SALARYFILE_EXPORT_FIELD_MAP.
        dealImportEntityRel(args.getImportEntityRel(), "export");

        return args.getImportEntityRel();
    }

    /**
     * 薪资档案和税务档案导出的实体关系
     */
    public static ImportEntityRel getSalaryAndTaxExportEntityRel() {
        ImportEntity salaryFileEntity = new ImportEntity("hsas_salaryfile", "hsas",
                SALARY_FILE_FIELDS_EXPORT);
        // The tax side is read from itc_taxfile with the export tax column list. Only the main
        // entity's fields are reshaped later; this entity's fields are not.
        ImportEntity taxFileEntity = new ImportEntity("itc_taxfile", "itc", TAX_FILE_TMP_EXPORT, "hsas_salaryfile", "salaryfile");
        List<ImportEntity> otherEntities = Lists.newArrayList(taxFileEntity);
        ImportEntityRel importEntityRel = new ImportEntityRel(salaryFileEntity, otherEntities, true);
        SalaryFileExportEventArgs args = new SalaryFileExportEventArgs(importEntityRel);
        ISalaryFileExportExtPlugin iSalaryFileExportExtService = new SalaryFileExportExtService();
        HRPluginProxy hrPluginProxy = HRPlugInProxyFactory.create(iSalaryFileExportExtService, ISalaryFileExportExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileExportExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(c -> {
            ((ISalaryFileExportExtPlugin) c).afterBuildSalaryAndTaxExportEntityRel(args);
            return null;
        });

        // Only the salary file fields are filtered and reordered here. The itc_taxfile columns go
        // out exactly as TAX_FILE_TMP_EXPORT lists them, unless the hook changed them.
        dealImportEntityRel(args.getImportEntityRel(), "export");

        return args.getImportEntityRel();
    }

    /**
     * 薪资档案和税务档案暂存表导出的实体关系
     */
    public static ImportEntityRel getSalaryAndTaxTempExportEntityRel() {
        // This export uses the import field lists, so the exported sheet has the same columns as
        // the import template. The later "export" pass still expands the keys through
        // SALARYFILE_EXPORT_FIELD_MAP.
        ImportEntity salaryFileEntity = new ImportEntity("hsas_salaryfile", "hsas",
                SALARY_FILE_FIELDS_FOR_TAXFILE_IMPORT);
        // Unlike the import variant, no checkbox key or "import_save" value is passed to the tax
        // temp entity here.
        ImportEntity taxFileEntity = new ImportEntity("hsas_taxfiletmp", "hsas", TAX_FILE_TMP_IMPORT, "hsas_salaryfile", "salaryfile");
        List<ImportEntity> otherEntities = Lists.newArrayList(taxFileEntity);
        ImportEntityRel importEntityRel = new ImportEntityRel(salaryFileEntity, otherEntities, true);
        SalaryFileExportEventArgs args = new SalaryFileExportEventArgs(importEntityRel);
        ISalaryFileExportExtPlugin iSalaryFileExportExtService = new SalaryFileExportExtService();
        HRPluginProxy hrPluginProxy = HRPlugInProxyFactory.create(iSalaryFileExportExtService, ISalaryFileExportExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileExportExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(c -> {
            ((ISalaryFileExportExtPlugin) c).afterBuildTaxTempExportEntityRel(args);
            return null;
        });

        dealImportEntityRel(args.getImportEntityRel(), "export");

        return args.getImportEntityRel();
    }
    /**
     * 获取人员导入的方式
     * 税务档案信息暂存表
     */
    public static ImportEntityRel getTaxTempImportEntityRel() {
        // Starts with an empty field array, so the resulting columns come only from the extension
        // hook or from the ImportEntity itself.
        ImportEntity taxFileEntity = new ImportEntity("hsas_taxfiletmp", "hsas",new String[]{},"import_save");
        ImportEntityRel importEntityRel = new ImportEntityRel(taxFileEntity, Collections.emptyList(), true);
        SalaryFileImportEventArgs args = new SalaryFileImportEventArgs(importEntityRel);
        ISalaryFileImportExtPlugin iSalaryFileImportExtService = new SalaryFileImportExtService();
        HRPluginProxy hrPluginProxy = HRPlugInProxyFactory.create(iSalaryFileImportExtService, ISalaryFileImportExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileImportExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(c -> {
            ((ISalaryFileImportExtPlugin) c).afterBuildTaxTempImportEntityRel(args);
            return null;
        });

        // dealImportEntityRel is not called here, so the salary file extra field configuration
        // never affects this relation.
        return args.getImportEntityRel();
    }

    /**
     * 处理导入导出实体关系
     * @param type：import or export
     */
    private static void dealImportEntityRel(ImportEntityRel args, String type) {

        // Holds the name of the boolean column in the extra field configuration that marks a field
        // for this direction.
        String colKey;

        // 字段开启状态
        if ("export".equals(type)) {
            colKey = "isexport";
        } else if ("import".equals(type)) {
            colKey = "isimport";
        } else {
            // Any other type leaves the relation untouched.
            return;
        }

        // The rows come back sorted by index, and that order becomes the column order whenever the
        // configured list is used.
        DynamicObject[] extFieldArr = getSalaryFileExtFields();

        // With no configuration rows, the default field list from the builder is kept as is.
        if (SWCArrayUtils.isEmpty(extFieldArr)) {
            return;
        }

        List<String> specFieldKeys = new ArrayList<>(10);

        // 字段启用状态
        List<String> disableFieldKeys = new ArrayList<>(10);

        // A field can be both flagged for this direction and disabled. It goes into both lists,
        // and the disabled list wins below.
        for (DynamicObject extField : extFieldArr) {

            String fieldKey = extField.getString("fieldkey");

            if (extField.getBoolean(colKey)) {
                specFieldKeys.add(fieldKey);
            }

            if (!extField.getBoolean("enable")) {
                disableFieldKeys.add(fieldKey);
            }
        }

        // When nothing is flagged for this direction, the default fields are kept, and disabled
        // fields are not removed either.
        if (CollectionUtils.isEmpty(specFieldKeys)) {
            return;
        }

        // This validation runs before the export expansion, so three-part keys such as
        // "empposorgrel.adminorg.name" can still come in later through the map.
        filterIllegalFieldKey(specFieldKeys);

        // fieldkey
        String[] fieldKeyArr = args.getMainEntity().getFieldKey();
        // A mutable copy of the main entity's current fields, which by now include any changes
        // made by the hook.
        List<String> fieldKeys = new ArrayList<>(fieldKeyArr.length);
        fieldKeys.addAll(Arrays.asList(fieldKeyArr));

        // Removal of disabled keys is done on both lists, so a disabled field can come back
        // neither from the configuration nor from the default list.
        if (CollectionUtils.isNotEmpty(disableFieldKeys)) {

            // 在 specFieldKeys 中剔除掉处于禁用状态的字段
            specFieldKeys.removeAll(disableFieldKeys);

            // 剔除掉 fieldKeys 中禁用状态的字段
            if ("export".equals(type)) {
                // On export, a disabled import key removes every column it expands to. For
                // example, disabling "org.number" removes both "org.name" and "org.number".
                disableFieldKeys.forEach(key -> {
                    if (SALARYFILE_EXPORT_FIELD_MAP.containsKey(key)) {
                        fieldKeys.removeAll(SALARYFILE_EXPORT_FIELD_MAP.get(key));
                    } else {
                        // List.remove(Object) drops only the first occurrence of an unmapped key.
                        fieldKeys.remove(key);
                    }
                });
            } else {
                // Import lists hold the keys themselves, so the disabled keys are removed
                // directly.
                fieldKeys.removeAll(disableFieldKeys);
            }
        }


        if ("export".equals(type)) {

            // Each configured import key is replaced in place by its export columns. For example,
            // [number, org.number, bsed] becomes [number, org.name, org.number, bsed] after the
            // "org.number" entry.
            for (Map.Entry<String, List<String>> entry : SALARYFILE_EXPORT_FIELD_MAP.entrySet()) {
                int index = specFieldKeys.indexOf(entry.getKey());

                if (-1 == index) {
                    continue;
                }

                // The key is removed before the subtraction below, so a key that maps to itself,
                // such as "number", is put back at the same index.
                specFieldKeys.remove(entry.getKey());
                // Subtracting the current list keeps columns that are already present from being
                // inserted twice.
                specFieldKeys.addAll(index, CollectionUtils.subtract(entry.getValue(), specFieldKeys));
            }

            // 增加放在最后的 5 个字段
            specFieldKeys.addAll(SALARYFILE_LAST_EXPORT_FIELD);
        }

        /* 筛选出额外字段集配置中没有的字段 */
        Collection<String> subtractList1 = CollectionUtils.subtract(fieldKeys, specFieldKeys);
        // The checkbox key is taken out of the difference, so its presence alone never forces the
        // default list to be kept. The result remembers whether it was there.
        boolean existsTaxFileField = subtractList1.remove("addtaxfilecheckbox");
        List<String> resList;
        // If the defaults hold fields the configuration lacks, the default order is kept and only
        // configuration-only fields are appended. For example, defaults [number, org.number] with
        // configuration [number, bsed] give [number, org.number, bsed].
        if (CollectionUtils.isNotEmpty(subtractList1)) {
            /* 筛选出未引用导入的字段（固定字段集配置了，而导入字段没有配置） */
            Collection<String> subtractList2 = CollectionUtils.subtract(specFieldKeys, fieldKeys);
            /* 重新配置导入的字段集 */
            fieldKeys.addAll(subtractList2);
            resList = fieldKeys;

        } else {
            // If every default field is covered, the configured list is used, with the configured
            // order.
            resList = specFieldKeys;
        }
        // Puts the checkbox key back at the end when the default list had it, so the tax temp
        // sub-entity still has its linking field.
        if (existsTaxFileField && !resList.contains("addtaxfilecheckbox")) {
            resList.add("addtaxfilecheckbox");
        }
        String[] fieldKeyArr1 = resList.toArray(new String[0]);
        args.getMainEntity().setFieldKey(fieldKeyArr1);
    }

    /**
     * 过滤处非法的字段 key
     */
    private static void filterIllegalFieldKey(List<String> specFieldKeys) {

        // Builds a set of the salary file's own field names from the entity metadata so each key
        // can be checked quickly.
        Set<String> salaryFileFields = new HashSet<>(
                SWCEntityServiceHelper.getFields(EntityMetadataCache.getDataEntityType("hsas_salaryfile")));
        Iterator<String> iterator = specFieldKeys.iterator();

        while (iterator.hasNext()) {

            String fieldKey = iterator.next();

            // Dotted keys are accepted only as exactly two parts. The first part must be a salary
            // file field and the second must be name, number or empnumber. For example,
            // "employee.empnumber" passes and "a.b.c" is removed.
            if (fieldKey.contains(".")) {

                String[] arr = fieldKey.split("\\.");

                if (SWCArrayUtils.isEmpty(arr) || arr.length != 2) {
                    iterator.remove();
                    continue;
                }

                if (salaryFileFields.contains(arr[0])) {
                    if ("name".equals(arr[1]) || "number".equals(arr[1]) || "empnumber".equals(arr[1])) {
                        continue;
                    }
                }

                // The key is also removed when its prefix is a valid field but its suffix is some
                // other property.
                iterator.remove();
                continue;
            }

            // Plain keys must be salary file fields themselves; anything else is dropped.
            if (!salaryFileFields.contains(fieldKey)) {
                iterator.remove();
            }
        }
    }

    /**
     * 打开导入导出进度界面
     * isexportall true 导出所有
     */
    public static String openExportingPage(boolean isExportAll, IFormView formView) {
        FormShowParameter showParameter = new FormShowParameter();
        // 设置导入导出的进度条页面
        showParameter.setFormId("hsas_salaryfile_exporting");
        // Opens as a modal dialog over the calling page.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // Passes on the calling page's cached value as is, whether or not it is present.
        showParameter.setCustomParam("hastaxfileperm", formView.getPageCache().get("hastaxfileperm")); // 有无税务档案信息的权限
        showParameter.setCustomParam("entityName", ResManager.loadKDString("薪资档案", "PersonImportHelper_0", "swc-hsas-business", new Object[0])); // 获取单据头，用于显示名字
        // The progress page receives the caller's page id so it can reach back to that page.
        showParameter.setCustomParam("targetpageid", formView.getPageId()); // 发起导入页面的id，用于后台更新网页状态
        showParameter.setCustomParam("isexportall", isExportAll);
        // Always marks the page as an export.
        showParameter.setCustomParam("isimport", Boolean.FALSE);
        formView.showForm(showParameter);
        // Returns the id of the page just shown, so the caller can address the progress page
        // later.
        return showParameter.getPageId();
    }

    /**
     * 获取薪资档案额外字段集
     */
    private static DynamicObject[] getSalaryFileExtFields() {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfileextfield");
        // The filter is "1 = 1", which matches every configuration row.
        QFilter filter = new QFilter("1", "=", 1);
        // Sorting by "index asc" sets the order of the configured fields used in
        // dealImportEntityRel.
        return swcDataServiceHelper.query(SWCEntityServiceHelper
                .getSelectProperties("hsas_salaryfileextfield"), new QFilter[]{filter}, "index asc");
    }
}
