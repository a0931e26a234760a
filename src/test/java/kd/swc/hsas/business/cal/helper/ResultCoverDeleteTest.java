/*
 * Seeds three cover tables and checks the helper's three delete paths by the ids left in each
 * table. A proration key joins person, salary item, segment start and segment end with '#'.
 * Deleting one segment keeps the person's type "1" cover link until the last segment for that
 * person and item is gone. Summary cover is deleted by person id and takes that person's type "2"
 * link with it. Cleaning a person empties all three tables of that person's rows.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;

/** Deleting stored cover values: by proration key, by person for the summary cover, and all of a person's. */
class ResultCoverDeleteTest extends StandInTest {

    /**
     * Sets up two proration segments for one person and item, summary cover for two persons, and
     * cover links of types "1" and "2". Each test starts from this state.
     */
    static void seedCover() {
        seed("{'store':{'hsas_proratecoverdata':[{'id':3000006001,'calperson':3000004001,'salaryitem':3000003001,"
                + "'startdate':'2026-06-01','enddate':'2026-06-15','covervalue':'30'},"
                + "{'id':3000006002,'calperson':3000004001,'salaryitem':3000003001,"
                + "'startdate':'2026-06-16','enddate':'2026-06-30','covervalue':'40'}],"
                + "'hsas_calresultcoverdata':[{'id':3000006003,'calperson':3000004001,'salaryitem':3000003002,'calamountvalue':5},"
                + "{'id':3000006004,'calperson':3000004002,'salaryitem':3000003002,'calamountvalue':6}],"
                + "'hsas_coverdata':[{'id':3000006101,'calperson':3000004001,'covertype':'1'},"
                + "{'id':3000006102,'calperson':3000004001,'covertype':'2'},"
                + "{'id':3000006103,'calperson':3000004002,'covertype':'2'}]}}");
    }

    /**
     * Sorts the ids so that assertions hold whatever order the store returns rows in.
     */
    static List<Long> ids(String entity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : Store.get().all(entity)) {
            ids.add(row.getLong("id"));
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    void prorationKeysDropTheirSegmentsAndTheLinkGoesWithTheLastOne() {
        seedCover();

        CalResultCoverHelper.deleteProrationCoverDataByKeys(Arrays.asList("3000004001#3000003001#2026-06-01#2026-06-15"));

        assertEquals(Arrays.asList(3000006002L), ids("hsas_proratecoverdata"));
        // Link 3000006101 survives because the second segment for the same person and item is
        // still stored.
        assertEquals(Arrays.asList(3000006101L, 3000006102L, 3000006103L), ids("hsas_coverdata"));

        CalResultCoverHelper.deleteProrationCoverDataByKeys(Arrays.asList("3000004001#3000003001#2026-06-16#2026-06-30"));

        assertEquals(Arrays.asList(), ids("hsas_proratecoverdata"));
        // Only the type "1" link of person 3000004001 goes; the type "2" link and the other
        // person's link remain.
        assertEquals(Arrays.asList(3000006102L, 3000006103L), ids("hsas_coverdata"));
    }

    @Test
    void sumCoverIsDeletedPerPersonAndCleaningRemovesEveryKind() {
        seedCover();

        // Takes person ids as strings; only person 3000004002's summary row 3000006004 and its
        // type "2" link 3000006103 are removed.
        CalResultCoverHelper.deleteSumCoverDataByIds(Arrays.asList("3000004002"));

        assertEquals(Arrays.asList(3000006003L), ids("hsas_calresultcoverdata"));
        assertEquals(Arrays.asList(3000006101L, 3000006102L), ids("hsas_coverdata"));

        // Takes Long ids and removes the person's remaining summary, proration and link rows,
        // which leaves all three tables empty.
        CalResultCoverHelper.cleanPersonCoverData(Arrays.asList(3000004001L));

        assertEquals(Arrays.asList(), ids("hsas_calresultcoverdata"));
        assertEquals(Arrays.asList(), ids("hsas_proratecoverdata"));
        assertEquals(Arrays.asList(), ids("hsas_coverdata"));
    }
}
