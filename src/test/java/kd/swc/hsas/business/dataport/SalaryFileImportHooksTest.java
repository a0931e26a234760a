package kd.swc.hsas.business.dataport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.StandInTest;

/** Salary-file import hooks, called in the import engine's order on rows built here. */
class SalaryFileImportHooksTest extends StandInTest {

    @Test
    void employeeMatchingSeveralRecordsWithoutValidPositionIsARowError() {
        SalaryFileImportPlugin plugin = new SalaryFileImportPlugin();
        Set<String> props = new HashSet<>();
        plugin.setDataBaseSelectProp("hbss_empgroup", props);
        assertEquals(Collections.singleton("bussinessfield"), props);

        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_salaryfile");
        DynamicObject file = new DynamicObject(type);
        MainEntityType empType = EntityMetadataCache.getDataEntityType("hsbs_employee");
        List<DynamicObject> matched = Arrays.asList(new DynamicObject(empType), new DynamicObject(empType));
        PersonImportLogger logger = new PersonImportLogger();

        assertFalse(plugin.fillSpecificBasedataBasedOnRel(type.getProperty("adminorg"), file, matched,
                new HashMap<>(), 4, logger));
        assertTrue(plugin.fillSpecificBasedataBasedOnRel(type.getProperty("employee"), file, matched,
                new HashMap<>(), 4, logger));

        assertEquals(Collections.singletonList("该计薪人员不存在有效的任职经历，请修改后再试。"), logger.getRowErrors().get(4));
    }
}
