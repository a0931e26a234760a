/*
 * Tests filling business data records with one column per business item, as done by
 * BizDataRecordListService.getBizDataRecordDatas together with BizDataRecordListHelper. Each test
 * seeds records and their non-recurring data and loads the records in id order. It then passes
 * them, along with a map of data type id to storage type and a set of item ids, to the service,
 * which writes values onto the loaded objects in place. The seeded rows show which data land on a
 * record: the data of that record with the record's start date, for a requested item whose data
 * type is enabled. One test covers filling in batches and one a value that fails to parse; the
 * last checks the helper's group and record reads and the entity-type wrapper.
 */
package kd.swc.hsas.business.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.bizdata.transversetable.BizDataEntityTypeBillList;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListHelper;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Business data records shown as a horizontal list: one column per business item holding the record's value. */
class BizDataRecordListTest extends StandInTest {

    /**
     * Item ids given as strings, the form the service takes; OTHER (3000007005) and INT01
     * (3000007006) are left out, so their values are not filled unless added.
     */
    private static final Set<String> ITEMS = new HashSet<>(Arrays.asList("3000007001", "3000007002", "3000007003", "3000007004"));

    @BeforeEach
    void seedTypesAndItems() {
        // Item numbers become the column names in lower case (TXT01 is read back as "txt01"), and
        // the currency's amtprecision of 2 drives amount formatting.
        seed("{'store':{'bd_currency':[{'id':3000007101,'number':'CNY','amtprecision':2}],"
                + "'hsbs_bizitem':[{'id':3000007001,'number':'TXT01','datatype':1030},"
                + "{'id':3000007002,'number':'NUM01','datatype':1010},{'id':3000007003,'number':'DAT01','datatype':1050},"
                + "{'id':3000007004,'number':'AMT01','datatype':1020},{'id':3000007005,'number':'OTHER','datatype':1030},"
                + "{'id':3000007006,'number':'INT01','datatype':1040}]}}");
    }

    /**
     * Builds the data type map from the helper's getDataType rows, keyed by type id with the
     * type's storagetype, and reads it at call time, so a type disabled beforehand is reflected
     * here.
     */
    private static Map<Long, String> dataTypes() {
        Map<Long, String> types = new HashMap<>();
        for (DynamicObject type : new BizDataRecordListHelper().getDataType()) {
            types.put(type.getLong("id"), type.getString("storagetype"));
        }
        return types;
    }

    /**
     * The "1" = 1 filter matches every record, and "id asc" makes list positions follow the seeded
     * ids.
     */
    private static DynamicObjectCollection records() {
        return new SWCDataServiceHelper("hsas_bizdatarecord").queryOriginalCollection("id,startdate",
                new QFilter[] {new QFilter("1", "=", 1)}, "id asc");
    }

    @Test
    void eachRecordGetsItsValuesUnderTheItemNumbersConvertedByDataType() throws Exception {
        // Record 3000007201 has one value per item; record 3000007202 has an amount without
        // currency, a text value with a start date differing from the record's, and a value of
        // item 3000007006.
        seed("{'store':{'hsas_bizdatarecord':[{'id':3000007201,'startdate':'2024-03-01'},{'id':3000007202,'startdate':'2024-03-01'}],"
                + "'hsas_nonrecurbizdata':["
                + "{'id':3000007301,'bizdatarecord':3000007201,'startdate':'2024-03-01','bizitem':3000007001,'datavalue':'abc'},"
                + "{'id':3000007302,'bizdatarecord':3000007201,'startdate':'2024-03-01','bizitem':3000007002,'datavalue':'12.50'},"
                + "{'id':3000007303,'bizdatarecord':3000007201,'startdate':'2024-03-01','bizitem':3000007003,'datavalue':'2024-03-15'},"
                + "{'id':3000007304,'bizdatarecord':3000007201,'startdate':'2024-03-01','bizitem':3000007004,'datavalue':'1234.5',"
                + "'currency':3000007101},"
                + "{'id':3000007305,'bizdatarecord':3000007201,'startdate':'2024-03-01','bizitem':3000007005,'datavalue':'zzz'},"
                + "{'id':3000007306,'bizdatarecord':3000007202,'startdate':'2024-03-01','bizitem':3000007004,'datavalue':'5'},"
                + "{'id':3000007307,'bizdatarecord':3000007202,'startdate':'2024-04-01','bizitem':3000007001,'datavalue':'old'},"
                + "{'id':3000007308,'bizdatarecord':3000007202,'startdate':'2024-03-01','bizitem':3000007006,'datavalue':'7'}]}}");
        // Disables data type 1040, the type of item 3000007006, before dataTypes() is read in the
        // fill call below.
        OperationServiceHelper.executeOperate("disable", "hsbs_datatype",
                new DynamicObject[] {BusinessDataServiceHelper.loadSingle(1040L, "hsbs_datatype")}, OperateOption.create());
        DynamicObjectCollection records = records();
        // 3000007006 is added to the requested items, so its missing value comes from the disabled
        // type and not from the item filter.
        Set<String> items = new HashSet<>(ITEMS);
        items.add("3000007006");

        new BizDataRecordListService().getBizDataRecordDatas(records, dataTypes(), items);

        DynamicObject first = records.get(0);
        assertEquals("abc", first.get("txt01"));
        // The number keeps the scale of its text, 12.50, as a BigDecimal.
        assertEquals(new BigDecimal("12.50"), first.get("num01"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-15"), first.get("dat01"));
        // 1234.5 comes back as the string "1234.50": two decimals, the amtprecision of currency
        // 3000007101.
        assertEquals("1234.50", first.get("amt01"));
        // Item 3000007005 is not in the requested set, so no "other" value is written even though
        // data exists.
        assertNull(first.get("other"));
        DynamicObject second = records.get(1);
        // an amount without currency, a value of another start date and a type not enabled stay unset
        assertNull(second.get("amt01"));
        assertNull(second.get("txt01"));
        assertNull(second.get("int01"));
    }

    @Test
    void recordsAreFilledInBatchesOf500() {
        StringBuilder records = new StringBuilder();
        StringBuilder data = new StringBuilder();
        // 501 records, one over a batch of 500, each with one TXT01 value; the start date cycles
        // with 1 + i % 3, so i = 0 gives 2024-01-01 and i = 500 gives 2024-03-01, and each value
        // shares its record's date.
        for (int i = 0; i < 501; i++) {
            long record = 3000008000L + i;
            records.append(i == 0 ? "" : ",").append("{'id':").append(record).append(",'startdate':'2024-0")
                    .append(1 + i % 3).append("-01'}");
            data.append(i == 0 ? "" : ",").append("{'id':").append(3000009000L + i).append(",'bizdatarecord':").append(record)
                    .append(",'startdate':'2024-0").append(1 + i % 3).append("-01','bizitem':3000007001,'datavalue':'v")
                    .append(i).append("'}");
        }
        seed("{'store':{'hsas_bizdatarecord':[" + records + "],'hsas_nonrecurbizdata':[" + data + "]}}");
        DynamicObjectCollection rows = records();

        new BizDataRecordListService().getBizDataRecordDatas(rows, dataTypes(), ITEMS);

        // Positions 0 and 499 are the first and last rows of the first batch; 500 is the only row
        // of the second, so all three must be filled.
        assertEquals("v0", rows.get(0).get("txt01"));
        assertEquals("v499", rows.get(499).get("txt01"));
        assertEquals("v500", rows.get(500).get("txt01"));
    }

    @Test
    void aDateValueThatDoesNotParseStopsTheFill() {
        // The value of DAT01 is not in yyyy-MM-dd form, so the fill raises KDBizException instead
        // of leaving the column unset.
        seed("{'store':{'hsas_bizdatarecord':[{'id':3000007201,'startdate':'2024-03-01'}],'hsas_nonrecurbizdata':["
                + "{'id':3000007301,'bizdatarecord':3000007201,'startdate':'2024-03-01','bizitem':3000007003,'datavalue':'15.03.2024'}]}}");

        assertThrows(KDBizException.class,
                () -> new BizDataRecordListService().getBizDataRecordDatas(records(), dataTypes(), ITEMS));
    }

    @Test
    void theHelperReadsAGroupsItemsInOrderAndAllDataOfRecords() {
        // The group's entries are stored with seq 2 before seq 1; record 3000007201 has two values
        // of different start dates and 3000007202 one more.
        seed("{'store':{'hsbs_bizitemgroup':[{'id':3000007401,'entryentity':[{'seq':2,'bizitem':3000007002},"
                + "{'seq':1,'bizitem':3000007001}]}],"
                + "'hsas_nonrecurbizdata':["
                + "{'id':3000007301,'bizdatarecord':3000007201,'startdate':'2024-03-01','bizitem':3000007001,'datavalue':'a'},"
                + "{'id':3000007302,'bizdatarecord':3000007201,'startdate':'2024-04-01','bizitem':3000007001,'datavalue':'b'},"
                + "{'id':3000007303,'bizdatarecord':3000007202,'startdate':'2024-03-01','bizitem':3000007001,'datavalue':'c'}]}}");
        BizDataRecordListHelper helper = new BizDataRecordListHelper();

        DynamicObjectCollection entries = helper.getBizItemInfoByBizItemGroupId(3000007401L).getDynamicObjectCollection("entryentity");
        // Entries come back in seq order, so TXT01 (seq 1) comes before NUM01 (seq 2).
        assertEquals("TXT01", entries.get(0).getDynamicObject("bizitem").getString("number"));
        assertEquals("NUM01", entries.get(1).getDynamicObject("bizitem").getString("number"));

        List<String> values = new ArrayList<>();
        // Unlike the fill, this read returns all data of the record whatever its start date, "a"
        // and "b", and none of the other record's "c".
        for (DynamicObject row : helper.getNonBizDataRecordDatasByIds(new HashSet<>(Arrays.asList(3000007201L)))) {
            values.add(row.getString("datavalue"));
        }
        assertEquals(Arrays.asList("a", "b"), values);

        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_bizdatarecord");
        // The wrapper returns the very type it was built with, and null when built with null.
        assertSame(type, new BizDataEntityTypeBillList(type).getEntityType());
        assertNull(new BizDataEntityTypeBillList(null).getEntityType());
    }
}
