/*
 * Runs TaxFileImportPlugin's select-property and afterAssembleData hooks on a hand-built row. The
 * row holds a salary file and a tax file whose region is a country other than China, and the test
 * checks the error recorded for that row's index.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.dataport.ImportRowInfo;
import kd.swc.hsas.business.dataport.PersonImportLogger;
import kd.swc.hsbp.common.constants.SWCBaseConstants;

/** Tax-file-temp import hooks, called in the import engine's order on rows built here. */
class TaxFileImportHooksTest extends StandInTest {

    @Test
    void taxFileOfASalaryFileOutsideChinaIsARowError() {
        TaxFileImportPlugin plugin = new TaxFileImportPlugin();
        Set<String> props = new HashSet<>();
        plugin.setDataBaseSelectProp("hsas_salaryfile", props);
        // For the salary file, the plugin selects the pay region id, which is what the region
        // check compares.
        assertTrue(props.contains("payrollregion.id"));

        DynamicObject region = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_country"));
        // An id one past the China constant, so the region cannot be China.
        region.set("id", SWCBaseConstants.COUNTRY_ID_CHINA + 1);
        DynamicObject file = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salaryfile"));
        file.set("payrollregion", region);
        DynamicObject tax = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_taxfiletmp"));
        // The tax file gets the same region, so only the salary file's region decides the outcome.
        tax.set("taxregion", region);
        ImportRowInfo row = new ImportRowInfo(7, new JSONObject());
        row.putEntityDyobj("hsas_salaryfile", file);
        row.putEntityDyobj("hsas_taxfiletmp", tax);
        PersonImportLogger logger = new PersonImportLogger();

        plugin.afterAssembleData(new HashMap<>(), new HashMap<>(), logger, Collections.singletonList(row));

        // One message under 7, the index given to ImportRowInfo; the text is compared exactly.
        assertEquals(Collections.singletonList("薪资档案的“发薪管理属地”不为“中国”时，不能创建个税档案。"),
                logger.getRowErrors().get(7));
    }
}
