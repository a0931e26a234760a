/*
 * Configuration and paged data source of one salary-file export: the progress page's parameters
 * ("isimport", "isexportall", "hastaxfileperm", "targetpageid"), the header columns, the filter of the
 * salary files to export and, for an import-layout export, the layout. Rows are read from
 * hsas_salaryfile by id order; columns coded "hsas_taxfiletmp.<field>" come from the file's tax file
 * temp row.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * Holds one export's inputs and turns them into pages of rows. getData splits the header codes
 * into salary-file fields and tax fields, reads salary files from the first row up to start+limit
 * and keeps only the tail, then fillTaxFields merges the tax values by file id in one extra query.
 * The fields are final, so every page uses the same filters and header.
 */
public class SalaryFileExportConfig {

    /**
     * Header codes with this prefix name a field of the tax file temp row. The prefix is stripped
     * for the query and put back on the row key.
     */
    private static final String TAX_PREFIX = "hsas_taxfiletmp.";

    private final Map<String, Object> params;
    private final List<Map<String, Object>> header;
    private final QFilter[] filters;
    private final ImportEntityRel entityRel;

    public SalaryFileExportConfig(Map<String, Object> params, List<Map<String, Object>> header, QFilter[] filters,
            ImportEntityRel entityRel) {
        this.params = params;
        this.header = header;
        this.filters = filters;
        this.entityRel = entityRel;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public List<Map<String, Object>> getHeader() {
        return header;
    }

    public ImportEntityRel getEntityRel() {
        return entityRel;
    }

    /** The page whose cache holds the row count ("total") of the export. */
    public String getTargetView() {
        // MapUtils.getString gives null when the key is absent or params is null.
        return MapUtils.getString(params, "targetpageid");
    }

    public String getFileName(boolean isImport) {
        // True gives the import-template file name and false the plain salary-file name, both
        // loaded localized.
        return isImport ? ResManager.loadKDString("薪资档案引入模板", "SalaryFileExportConfig_0", "swc-hsas-business")
                : ResManager.loadKDString("薪资档案", "SalaryFileExportConfig_1", "swc-hsas-business");
    }

    /** Rows start .. start+limit-1 of the salary files in id order, each keyed by header code. */
    public List<Map<String, Object>> getData(int start, int limit) {
        // Linked sets keep header order and drop duplicate codes. id is always selected first
        // because the tax merge matches rows by it.
        Set<String> fileFields = new LinkedHashSet<>();
        Set<String> taxFields = new LinkedHashSet<>();
        fileFields.add("id");
        for (Map<String, Object> column : header) {
            // Null columns and columns without a code add no field.
            String code = column == null ? null : MapUtils.getString(column, "code");
            if (code == null) {
                continue;
            }
            // For example, "hsas_taxfiletmp.field" selects field from the tax table and is stored
            // on the row again under "hsas_taxfiletmp.field".
            if (code.startsWith(TAX_PREFIX)) {
                taxFields.add(code.substring(TAX_PREFIX.length()));
            } else {
                fileFields.add(code);
            }
        }
        // The query reads rows 0 .. start+limit-1 and the loop drops the first start rows in
        // memory. With start 1000 and limit 500 it reads up to 1500 rows and returns the last 500,
        // fewer on the final page and none when start is past the end.
        DynamicObjectCollection files = new SWCDataServiceHelper("hsas_salaryfile")
                .queryOriginalCollection(String.join(",", fileFields), filters, "id asc", start + limit);
        List<Map<String, Object>> rows = new ArrayList<>(limit);
        // ids runs parallel to rows, index for index, which fillTaxFields relies on.
        List<Object> ids = new ArrayList<>(limit);
        for (int i = start; i < files.size(); i++) {
            DynamicObject file = files.get(i);
            // Keys are the selected field codes, including id even when no header column asks for
            // it.
            Map<String, Object> row = new HashMap<>(fileFields.size() + taxFields.size());
            for (String field : fileFields) {
                row.put(field, file.get(field));
            }
            rows.add(row);
            ids.add(file.get("id"));
        }
        // There is no tax query when there are no tax columns or the page is empty.
        if (!taxFields.isEmpty() && !ids.isEmpty()) {
            fillTaxFields(rows, ids, taxFields);
        }
        return rows;
    }

    /**
     * One "in" query loads the tax rows of every file on the page. A file with no tax row gets no
     * tax keys at all rather than null values.
     */
    private void fillTaxFields(List<Map<String, Object>> rows, List<Object> ids, Set<String> taxFields) {
        Set<String> select = new LinkedHashSet<>(taxFields);
        select.add("salaryfile");
        DynamicObjectCollection taxRows = new SWCDataServiceHelper("hsas_taxfiletmp")
                .queryOriginalCollection(String.join(",", select), new QFilter[]{new QFilter("salaryfile", "in", ids)});
        Map<Object, DynamicObject> taxByFile = new HashMap<>(taxRows.size());
        for (DynamicObject taxRow : taxRows) {
            // If several tax rows name the same file, the last one read wins. Matching relies on
            // the salaryfile value equalling the file's id value.
            taxByFile.put(taxRow.get("salaryfile"), taxRow);
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject taxRow = taxByFile.get(ids.get(i));
            if (taxRow == null) {
                continue;
            }
            for (String field : taxFields) {
                rows.get(i).put(TAX_PREFIX + field, taxRow.get(field));
            }
        }
    }
}
