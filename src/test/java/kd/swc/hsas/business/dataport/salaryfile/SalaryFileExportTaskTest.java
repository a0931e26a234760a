/*
 * Exercises the salary-file export in two steps. PersonImportHelper.openExportingPage shows the
 * progress form from a list view and returns a progress id. SalaryFileExportDataTask then runs
 * with a SalaryFileExportConfig and reports through an SWCPageCache under that id. The tests read
 * progress, the completion count and the file URL from that cache and open the attachment with
 * XSSFWorkbook. The first passes a plain column header and a filter; the second passes the tax
 * template export rel and reads its header.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.FormView;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/** The salary-file export: progress page opened, then the background task writes the filtered files. */
class SalaryFileExportTaskTest extends StandInTest {

    @Test
    void exportsTheFilteredFilesWithTaxColumnsAndReportsCompletion() throws Exception {
        seed("{'store':{'hsas_salaryfile':[{'id':3000001001,'number':'F001','name':'Ann'},"
                + "{'id':3000001002,'number':'F002','name':'Bob'},{'id':3000001003,'number':'X003','name':'Cy'}],"
                + "'hsas_taxfiletmp':[{'id':3000002001,'salaryfile':3000001002,'number':'T002'}]}}");
        // The list page's cache holds the total, 2, which matches the two files the F% filter will
        // select.
        new SWCPageCache("list1").put("total", 2);
        FormView list = new FormView("list1", new FormShowParameter(), null);
        // The progress form opens on the list view, and its custom params are then handed to the
        // task config.
        String progressId = PersonImportHelper.openExportingPage(false, list);
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("hsas_salaryfile_exporting", shown.getFormId());
        Map<String, Object> params = shown.getCustomParams();
        // The null slot in the middle keeps its place, which is why the tax column is read from
        // cell 2.
        List<Map<String, Object>> header = Arrays.asList(column("number", "档案编号"), null,
                column("hsas_taxfiletmp.number", "税务档案编号"));
        SalaryFileExportConfig config = new SalaryFileExportConfig(params, header,
                new QFilter[]{new QFilter("number", "like", "F%")}, null);

        // run is called directly on the test thread, so progress and URL are in the cache when it
        // returns.
        new SalaryFileExportDataTask(RequestContext.get(), config, progressId).run();

        SWCPageCache progress = new SWCPageCache(progressId);
        assertEquals(100, progress.get("progress", Integer.class));
        assertEquals(2L, ((Number) progress.get("data", Map.class).get("complete")).longValue());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(progress.get("url", String.class));
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("薪资档案", sheet.getSheetName());
            // The data rows are the last two, so the first is getLastRowNum minus 1 however many
            // header rows come before it.
            int first = sheet.getLastRowNum() - 1;
            assertEquals("F001", sheet.getRow(first).getCell(0).toString());
            assertEquals("F002", sheet.getRow(first + 1).getCell(0).toString());
            // Only F002 has a tax file, and its number T002 lands in the tax column of that row.
            assertEquals("T002", sheet.getRow(first + 1).getCell(2).toString());
        }
    }

    @Test
    void importLayoutExportWritesTheTaxTemplateHeader() throws Exception {
        // Two enabled export fields are seeded alongside the single file F001.
        seed("{'store':{'hsas_salaryfile':[{'id':3000001001,'number':'F001','name':'Ann'}],'hsas_salaryfileextfield':["
                + "{'id':3000001101,'fieldkey':'number','isexport':true,'enable':true,'index':1},"
                + "{'id':3000001102,'fieldkey':'adminorg.number','isexport':true,'enable':true,'index':2}]}}");
        new SWCPageCache("list2").put("total", 1);
        Map<String, Object> params = new HashMap<>();
        // targetpageid names the page whose cache holds the total of 1.
        params.put("targetpageid", "list2");
        params.put("isimport", true);
        SalaryFileExportConfig config = new SalaryFileExportConfig(params, Arrays.asList(column("number", "档案编号")),
                new QFilter[0], PersonImportHelper.getSalaryAndTaxTempExportEntityRel());

        // The progress id is given directly here, without opening the progress page.
        new SalaryFileExportDataTask(RequestContext.get(), config, "progress2").run();

        SWCPageCache progress = new SWCPageCache("progress2");
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(progress.get("url", String.class));
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // The header names the tax template entity, since that rel was passed in the config.
            assertTrue(sheet.getRow(0).getCell(0).toString().endsWith(" # hsas_taxfiletmp"));
            // The first key is the salary-file number, reached through the tax file's salaryfile
            // link.
            assertEquals("number # hsas_taxfiletmp.salaryfile.number", sheet.getRow(2).getCell(0).toString());
            // Column 17 carries the salary file's createtime key, so the salary-file columns share
            // the header row with the tax columns.
            assertTrue(sheet.getRow(2).getCell(17).toString().endsWith("# hsas_salaryfile.createtime"));
            // With one seeded file, the last row is its data row.
            assertEquals("F001", sheet.getRow(sheet.getLastRowNum()).getCell(0).toString());
        }
    }

    /**
     * Builds one header column description: a map of code, display name, width 4000 and data type
     * text.
     */
    private static Map<String, Object> column(String code, String name) {
        Map<String, Object> column = new HashMap<>();
        column.put("code", code);
        column.put("displayName", name);
        column.put("width", 4000);
        column.put("dataType", "text");
        return column;
    }
}
