/*
 * Lays out a bank-offer workbook from its template. When the template shows its header, each
 * title row (exceltitleent) becomes a row above the columns: a blank row when marked empty,
 * otherwise one cell per piece (headcontententity), either the value of a field (head type "1",
 * read from the file's header values) or the piece's own text. Then one column per detail row of
 * the template, titled with its field name and typed by the data type of the field it shows.
 */
package kd.swc.hsas.business.bankoffer.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.ss.util.WorkbookUtil;

public class WorkbookBankOfferDeclareExport {

    /** Rows a streaming workbook keeps in memory: not revealed by any caller, chosen. */
    private static final int ROW_ACCESS_WINDOW_SIZE = 500;

    private WorkbookBankOfferDeclareExport() {
    }

    @SuppressWarnings("unchecked")
    public static WorkbookInfo generate(Map<String, Object> param) {
        DynamicObject bankOfferTpl = (DynamicObject) param.get("bankOfferTpl");
        Map<String, String> fieldNameMap = (Map<String, String>) param.get("fieldNameMap");
        HashBasedTable<String, String, String> filedDataTypeTable =
            (HashBasedTable<String, String, String>) param.get("filedDataTypeTable");
        String fileName = (String) param.get("filename");
        WorkbookInfo info = new WorkbookInfo(sheetName(fileName), ROW_ACCESS_WINDOW_SIZE);
        if (bankOfferTpl.getBoolean("isshowhead")) {
            for (DynamicObject titleRow : bankOfferTpl.getDynamicObjectCollection("exceltitleent")) {
                List<WorkbookInfo.HeadCell> cells = new ArrayList<>(4);
                if (!titleRow.getBoolean("isempty")) {
                    for (DynamicObject piece : titleRow.getDynamicObjectCollection("headcontententity")) {
                        String text;
                        if ("1".equals(piece.getString("headtype"))) {
                            String field = BankOfferHelper.getBaseDataValue(piece.getString("selectfield"));
                            text = fieldNameMap == null ? null : fieldNameMap.get(field);
                        } else {
                            text = piece.getString("subheadcontent");
                        }
                        cells.add(new WorkbookInfo.HeadCell(text == null ? "" : text, piece.getString("alignment")));
                    }
                }
                info.getHeadRows().add(cells);
            }
        }
        for (DynamicObject detail : bankOfferTpl.getDynamicObjectCollection("detailent")) {
            String dataType = filedDataTypeTable == null ? null
                : filedDataTypeTable.get(detail.getString("fieldquerytable"), detail.getString("fieldselect"));
            info.addColumn(detail.getString("fieldname"), dataType == null ? "" : dataType);
        }
        return info;
    }

    /** The file name without its extension, made safe for a sheet name. */
    private static String sheetName(String fileName) {
        if (SWCStringUtils.isEmpty(fileName)) {
            return "Sheet1";
        }
        int dot = fileName.lastIndexOf('.');
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        return WorkbookUtil.createSafeSheetName(name);
    }
}
