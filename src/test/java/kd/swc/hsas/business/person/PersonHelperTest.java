package kd.swc.hsas.business.person;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.Values;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** Setting one field on a person's records of several kinds; the no-permission tip. */
class PersonHelperTest extends StandInTest {

    @Test
    void aFieldIsSetOnEachKindOfRecordWithItsFollowUp() {
        // The first salary file has no bsled and the second ends on 2024-06-30, so the test can
        // tell which one has its end date filled in.
        seed("{'store':{'hsas_salaryfile':[{'id':3000002001,'bsed':'2024-01-01'},{'id':3000002002,'bsed':'2024-01-01','bsled':'2024-06-30'}],"
                + "'hsas_paysetting':[{'id':3000003001,'status':'C'}]}}");
        DynamicObject config = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_itemgrpcfg"));
        config.set("bsed", Values.toDate("2024-01-01"));
        config.set("description", "old");
        // Saving through the operation service, rather than seeding, gives the configuration
        // record its generated id and the version rows queried below.
        new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] {config}, OperateOption.create());
        Map<String, List<Long>> ids = new LinkedHashMap<>();
        // 3000002999 was never seeded, so the call has to get past an unknown id without failing.
        ids.put("hsas_salaryfile", Arrays.asList(3000002001L, 3000002002L, 3000002999L));
        ids.put("hsas_paysetting", Collections.singletonList(3000003001L));
        ids.put("hsas_itemgrpcfg", Collections.singletonList(config.getLong("id")));

        PersonHelper.personListOperation(ids, "description", "new");

        DynamicObject open = Store.get().findById("hsas_salaryfile", 3000002001L);
        assertEquals("new", open.getString("description"));
        // The open-ended file gets the maximum bsled, while the file that already had an end date
        // keeps it.
        assertEquals(SWCDateTimeUtils.getMaxBsled(), open.getDate("bsled"));
        assertEquals(Values.toDate("2024-06-30"), Store.get().findById("hsas_salaryfile", 3000002002L).getDate("bsled"));
        DynamicObject paySetting = Store.get().findById("hsas_paysetting", 3000003001L);
        assertEquals("new", paySetting.getString("description"));
        // Changing the description must leave the pay setting's status at 'C'.
        assertEquals("C", paySetting.getString("status"));
        DynamicObject[] versions = Store.get().load("hsas_itemgrpcfg", "description", new QFilter[] {
                new QFilter("boid", "=", config.getLong("id")), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "!=", "-2")}, null, 0, -1);
        // Exactly one non-current version (iscurrentversion '0', datastatus not '-2') under the
        // saved record's boid must exist and carry the new value, next to the updated record
        // itself.
        assertEquals(1, versions.length);
        assertEquals("new", versions[0].getString("description"));
        assertEquals("new", Store.get().findById("hsas_itemgrpcfg", config.getLong("id")).getString("description"));
    }

    @Test
    void theNoPermissionTipNamesTheScenarioAndTheField() {
        // The scenario is quoted first and the field second, each inside full-width quotation
        // marks.
        assertEquals("您没有“定调薪”的“薪资档案”权限。", PersonPermissionHelper.getNoPermTips("定调薪", "薪资档案"));
    }
}
