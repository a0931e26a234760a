/*
 * Drives SalaryFileImportPlugin's hooks on rows built by hand and checks the errors it records in
 * a PersonImportLogger, keyed by row index. One test calls setDataBaseSelectProp and
 * fillSpecificBasedataBasedOnRel directly with two matched employees. The others seed an employee
 * with a primary position and an abandoned file F9, then run afterAssembleData through the
 * assemble helper. salaryFileOf builds the file for that employee, with an optional number and
 * position.
 */
package kd.swc.hsas.business.dataport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** Salary-file import hooks, called in the import engine's order on rows built here. */
class SalaryFileImportHooksTest extends StandInTest {

    /** Employee 3000001001 with primary position 3000001021 (admin org 3000001031); file F9 abandoned. */
    private static final String SEED = "{'store':{'hsbs_employee':[{'id':3000001001,'name':'Ann'}],"
            + "'hsbs_assignment':[{'id':3000001011,'isprimary':true}],'haos_adminorghr':[{'id':3000001031}],"
            + "'hsbs_empposorgrel':[{'id':3000001021,'employee':3000001001,'assignment':3000001011,"
            + "'adminorg':3000001031,'isprimary':true,'startdate':'2024-03-01'}],"
            + "'hsas_salaryfile':[{'id':3000001041,'number':'F9','status':'E'}]}}";

    @Test
    void employeeMatchingSeveralRecordsWithoutValidPositionIsARowError() {
        SalaryFileImportPlugin plugin = new SalaryFileImportPlugin();
        Set<String> props = new HashSet<>();
        // For the employee group entity, the plugin asks for only the business field to be
        // selected.
        plugin.setDataBaseSelectProp("hbss_empgroup", props);
        assertEquals(Collections.singleton("bussinessfield"), props);

        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_salaryfile");
        DynamicObject file = new DynamicObject(type);
        MainEntityType empType = EntityMetadataCache.getDataEntityType("hsbs_employee");
        // Two employees match the row, so no single one can be taken. Nothing is seeded in this
        // test, so neither has a position.
        List<DynamicObject> matched = Arrays.asList(new DynamicObject(empType), new DynamicObject(empType));
        PersonImportLogger logger = new PersonImportLogger();

        // For adminorg the hook returns false; for employee it returns true. Both calls use row
        // index 4, and the logger is shared.
        assertFalse(plugin.fillSpecificBasedataBasedOnRel(type.getProperty("adminorg"), file, matched,
                new HashMap<>(), 4, logger));
        assertTrue(plugin.fillSpecificBasedataBasedOnRel(type.getProperty("employee"), file, matched,
                new HashMap<>(), 4, logger));

        // Exactly one message sits under row 4, so the adminorg call added none and the employee
        // call added this one.
        assertEquals(Collections.singletonList("该计薪人员不存在有效的任职经历，请修改后再试。"), logger.getRowErrors().get(4));
    }

    @Test
    void rowNamingNoPositionTakesThePrimaryPositionOfItsEmployee() {
        seed(SEED);
        // With neither a number nor a position, the plugin has to derive the position from the
        // employee alone.
        DynamicObject file = salaryFileOf(null, null);

        PersonImportLogger logger = assemble(file);

        assertTrue(logger.getRowErrors().isEmpty());
        // 3000001021 is the employee's primary empposorgrel, and the assignment and admin org are
        // those on that record.
        assertEquals(3000001021L, file.getLong("empposorgrel.id"));
        assertEquals(3000001011L, file.getLong("assignment.id"));
        assertEquals(3000001031L, file.getLong("adminorg.id"));
        // The position's start date, 2024-03-01, becomes bsed.
        assertEquals("2024-03-01", SWCDateTimeUtils.format(file.getDate("bsed"), "yyyy-MM-dd"));
        // isescrowstaff stays unset.
        assertNull(file.get("isescrowstaff"));
    }

    @Test
    void rowWithTheNumberOfAnAbandonedFileIsRefused() {
        seed(SEED);

        // F9 is the number of the seeded file with status E. The error is filed under 5, the index
        // that assemble gives its row.
        PersonImportLogger logger = assemble(salaryFileOf("F9", 3000001021L));

        assertEquals(Collections.singletonList("该档案已废弃，无法导入。"), logger.getRowErrors().get(5));
    }

    /**
     * Builds a salary file for employee 3000001001. Number and position may be null, which is how
     * the tests pick between the derived-position path and the number check.
     */
    private static DynamicObject salaryFileOf(String number, Long position) {
        DynamicObject file = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salaryfile"));
        file.set("employee", 3000001001L);
        file.set("number", number);
        file.set("empposorgrel", position);
        return file;
    }

    /** afterAssembleData on one row (index 5) holding the file. */
    private static PersonImportLogger assemble(DynamicObject file) {
        // The row carries empty raw JSON; only the file object under the hsas_salaryfile key is
        // supplied.
        ImportRowInfo row = new ImportRowInfo(5, new JSONObject());
        row.putEntityDyobj("hsas_salaryfile", file);
        PersonImportLogger logger = new PersonImportLogger();
        // Two empty maps and the single row go to the hook, and the returned logger holds whatever
        // row errors it recorded.
        new SalaryFileImportPlugin().afterAssembleData(new HashMap<>(), new HashMap<>(), logger,
                Collections.singletonList(row));
        return logger;
    }
}
