/*
 * Runs PayAccountConfigPreSetTask as a job in three store states and checks whether it inserts its
 * preset pay-account rule under PRESET_ID. When only a rule of another country (1000002) exists,
 * it adds an audited rule numbered 1010_S for country 1000001 with one entry, written with
 * modifier 1. An enabled current rule of country 1000001, or a row already numbered 1010_S, stops
 * the insert. In each case the job ends disabled.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Sql;
import kd.bos.stub.Store;

class PayAccountConfigPreSetTaskTest extends StandInTest {

    /**
     * Id the preset rule is stored under; its absence shows that the insert was skipped.
     */
    private static final long PRESET_ID = 10000000000L;

    @Test
    void presetsTheAuditedGeneralRuleThenDisablesItself() {
        seedJob(PayAccountConfigPreSetTask.class, "hsas_PayAccountConfigPreSetTask_S");
        seed("{'store':{'hsas_payaccountcfg':[{'id':501,'number':'1020_S','name':'other','country':1000002,"
                + "'enable':'1','status':'C','iscurrentversion':'1'}]}}");

        run(PayAccountConfigPreSetTask.class, new HashMap<>());

        DynamicObject rule = Store.get().findById("hsas_payaccountcfg", PRESET_ID);
        assertEquals("1010_S", rule.getString("number"));
        assertEquals("C", rule.getString("status"));
        assertEquals(1000001L, rule.getLong("country"));
        DynamicObject entry = rule.getDynamicObjectCollection("opentryentity").get(0);
        assertEquals(1010L, entry.getLong("oppaytype"));
        assertEquals("0", entry.getString("oppaysubjectshow"));
        // The modifier is read with raw SQL, which shows the row also exists in
        // t_hsas_payaccountcfg. Its value 1 equals the default context user id.
        assertEquals(1L, (long) Sql.query("select fmodifierid from t_hsas_payaccountcfg where fnumber = ?",
                new Object[] {"1010_S"}, rs -> rs.next() ? rs.getLong(1) : null));
        assertEquals("0", jobEnable());
        assertEquals("0", scheduleStatus());
    }

    @Test
    void anEnabledCurrentRuleOfTheCountryMeansNothingToPreset() {
        seedJob(PayAccountConfigPreSetTask.class, "hsas_PayAccountConfigPreSetTask_S");
        // The same fields as the first test except country 1000001, which is enough to skip the
        // insert.
        seed("{'store':{'hsas_payaccountcfg':[{'id':501,'number':'CN01','name':'cn','country':1000001,"
                + "'enable':'1','status':'C','iscurrentversion':'1'}]}}");

        run(PayAccountConfigPreSetTask.class, new HashMap<>());

        assertNull(Store.get().findById("hsas_payaccountcfg", PRESET_ID));
        assertEquals("0", jobEnable());
    }

    @Test
    void aUserRuleWithThePresetNumberIsNotDuplicated() {
        seedJob(PayAccountConfigPreSetTask.class, "hsas_PayAccountConfigPreSetTask_S");
        // The clash is on the number alone: this row is disabled, has status A and is not a system
        // preset, yet no second 1010_S rule is made.
        seed("{'store':{'hsas_payaccountcfg':[{'id':502,'number':'1010_S','name':'mine','country':1000001,"
                + "'enable':'0','status':'A','issyspreset':'0'}]}}");

        run(PayAccountConfigPreSetTask.class, new HashMap<>());

        assertNull(Store.get().findById("hsas_payaccountcfg", PRESET_ID));
        assertEquals("0", scheduleStatus());
    }
}
