/*
 * Turns tax declaration field values into the form used for display and export. It resolves dotted
 * field keys against entity metadata and converts values by property kind or data type. It also
 * derives a list's sort clause. assembleEntityAndPropertyMap builds the entity-name to
 * property-collection map. getProperty walks that map segment by segment, loading referenced
 * basedata entities into it on demand, and convertValue uses the property it finds to pick a
 * conversion. getValue and getValueByMap read raw values with the same key rewriting.
 */
package kd.swc.hsas.business.cntax;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListOperationColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataPrecisionEnum;
import kd.swc.hsbp.common.enums.DataRoundEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 个税申报相关帮助类
 */
public class TaxDeclareDataHelper {
    private static final Log LOGGER = LogFactory.getLog(TaxDeclareDataHelper.class);
    /**
     * These dotted keys contain an underscore, so getValue would read them as
     * "hsbs_perbankcard_bankcardnum" and similar.
     */
    public static final Set<String> IGNORE_FIELDKEYS_WITHHOLD = ImmutableSet.of(
            "hsbs_perbankcard.bankcardnum",
            "hsbs_perbankcard.bankdeposit.name",
            "hsbs_perbankcard.bankdeposit.province.name"
    );

    public static final Set<String> PER_NUMERIC_FIELDS = ImmutableSet.of(
            "investtotal",
            "investratio"
    );



    /**
     * 根据实体对象获取对应字段的值
     *
     * @param record
     *            实体数据
     * @param propertyKey
     *            字段名称
     */
    public static Object getValue(DynamicObject record, String propertyKey) {
        Object value = null;
        try {
            // Any exception from the lookup, such as an unknown property, is logged and the method
            // returns null instead of throwing.
            value =record.get(getNewKey(propertyKey));
        } catch (Exception exp) {
            LOGGER.error("实体{}不存在属性{}。", record.getDynamicObjectType().getName(), propertyKey);
            LOGGER.error(exp);
        }
        return value;
    }

    /**
     * 根据实体对象获取对应字段的值
     *
     * @param record
     *            实体数据
     * @param propertyKey
     *            字段名称
     */
    public static Object getValueByMap(DynamicObject record, String propertyKey,Map<Long,DynamicObject> recordIdToObj) {
        Object value = null;
        try {
            // Values are read first from the record under the rewritten key. Only an empty result
            // triggers the fallback below.
            value =record.get(getNewKey(propertyKey));
            if(SWCObjectUtils.isEmpty(value)){
                // The fallback object is found by the record's "id" and is read with the original,
                // unrewritten key. For "a_b.c" the record is read as "a_b_c" but the fallback
                // object as "a_b.c".
                DynamicObject obj = recordIdToObj.get(record.getLong("id"));
                if(!SWCObjectUtils.isEmpty(obj)){
                    value = obj.get(propertyKey);
                }
            }
        } catch (Exception exp) {
            LOGGER.error("实体{}不存在属性{}。", record.getDynamicObjectType().getName(), propertyKey);
            LOGGER.error(exp);
        }
        return value;
    }

    /**
     * 含下划线的key把点号替换为下划线
     */
    private static String getNewKey(String propertyKey) {
        // Only keys with an underscore are rewritten, and then every dot is rewritten.
        // "hsbs_perbankcard.bankdeposit.name" becomes "hsbs_perbankcard_bankdeposit_name", while
        // "bankdeposit.name" is left unchanged.
        if (propertyKey.contains("_")) {
            return propertyKey.replace('.', '_');
        }
        return propertyKey;
    }

    /**
     * 对各种类型的字段进行特殊处理，例如勾选框字段被读取出来的值为true，需要对其进行转换
     */
    public static Object convertValue(Map<String, DataEntityPropertyCollection> entityAndPropertyMap, final String fieldKey, Object value) {
        // The full fieldKey is looked up directly in the "currentEntity" collection. formatDate is
        // true unless that lookup yields a DateProp, so a field found there as a date keeps its
        // raw value.
        IDataEntityProperty property = entityAndPropertyMap.get("currentEntity").get(fieldKey);
        boolean formatDate = !(property instanceof DateProp);
        return convertValue(entityAndPropertyMap,fieldKey,value,formatDate);
    }

    /**
     * 对各种类型的字段进行特殊处理，例如勾选框字段被读取出来的值为true，需要对其进行转换
     */
    public static Object convertValue(Map<String, DataEntityPropertyCollection> entityAndPropertyMap, final String fieldKey, Object value, boolean formatDate) {
        // The property is resolved from the dot-separated segments, not from the whole key.
        String[] propKeySegments = fieldKey.split("\\.");
        IDataEntityProperty property = getProperty(entityAndPropertyMap, null, propKeySegments, 0);
        if (property instanceof ComboProp) {
            // Combo values are replaced by their display name. If two items share a value, the
            // first wins, and a value with no item becomes null.
            Map<String, LocaleString> itemMap = ((ComboProp) property).getComboItems().stream()
                    .collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName, (x, y) -> x));
            value = itemMap.get(value);
        } else if (property instanceof BooleanProp) {
            value = SWCObjectUtils.convertObjectToString(value);
        } else if (property instanceof DateProp && formatDate) {
            value = SWCObjectUtils.convertObjectToString(value);
        } else if (value instanceof Number) {
            // Every other number is widened to double, so BigDecimal values lose their fixed
            // scale.
            value = ((Number) value).doubleValue();
        }
        return value;
    }

    /**
     * Resolves one segment per call. At index 0 a segment that names a map entry switches to that
     * entity's properties, and a key made of only an entity name gives null. Otherwise
     * "mainEntity" is searched, with "hsbs_employeetaxcnsndet" as the fallback when it is empty or
     * lacks the segment. For "bankdeposit.name", a BasedataProp at "bankdeposit" moves to its base
     * entity's properties to resolve "name". A non-basedata property is returned even when
     * segments remain.
     */
    private static IDataEntityProperty getProperty(Map<String, DataEntityPropertyCollection> entityAndPropertyMap, DataEntityPropertyCollection properties, String[] propKeySegments, int index) {
        if (index == 0) {
            if (entityAndPropertyMap.containsKey(propKeySegments[index])) {
                properties = entityAndPropertyMap.get(propKeySegments[index]);
                index = index + 1;
                if (index >= propKeySegments.length) {
                    return null;
                }
                return getProperty(entityAndPropertyMap, properties, propKeySegments, index);
            }
            properties = entityAndPropertyMap.get("mainEntity");
            if (CollectionUtils.isEmpty(properties) || !properties.containsKey(propKeySegments[index])) {
                properties = entityAndPropertyMap.get("hsbs_employeetaxcnsndet");
            }
        }
        IDataEntityProperty property = properties.get(propKeySegments[index]);
        if (property instanceof BasedataProp) {
            index = index + 1;
            if (index >= propKeySegments.length) {
                return property;
            }
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            // computeIfAbsent caches the base entity's properties in the caller's map, so later
            // calls skip the metadata lookup.
            properties = entityAndPropertyMap.computeIfAbsent(baseEntityId,key->
                    EntityMetadataCache.getDataEntityType(baseEntityId).getProperties());
            return getProperty(entityAndPropertyMap, properties, propKeySegments, index);
        }
        return property;
    }

    public static Map<String, DataEntityPropertyCollection> assembleEntityAndPropertyMap() {
        // Keys are the join entity names of the "hsas_employeetaxcnquery" query entity, and the
        // first entry wins on duplicate names. No "mainEntity" or "currentEntity" key is added
        // here, yet getProperty and convertValue read those keys.
        QueryEntityType entityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("hsas_employeetaxcnquery");
        Map<String, DataEntityPropertyCollection> entityAndPropertyMap = entityType.getAllJoinEntityType().stream()
                .collect(Collectors.toMap(item -> item.getName(), item -> item.getProperties(), (x, y) -> x));
        DataEntityPropertyCollection empTaxCnsndetProperties = EntityMetadataCache.getDataEntityType("hsbs_employeetaxcnsndet").getProperties();
        // put replaces any join entry of the same name with the full "hsbs_employeetaxcnsndet"
        // property set, which getProperty uses as its fallback.
        entityAndPropertyMap.put("hsbs_employeetaxcnsndet", empTaxCnsndetProperties);
        return entityAndPropertyMap;
    }

    public static Object convertItemValueString(Object value, Long dataTypeId, Long dataPericisionId,
                                                Long dataRoundId) {
        Object result = convertItemValue(value, dataTypeId, dataPericisionId, dataRoundId);
        if (null != result && !SWCStringUtils.isEmpty(result.toString())) {
            if (result instanceof BigDecimal) {
                // toPlainString keeps the scale without exponent notation: an amount of 1E+3 set
                // to scale 2 is returned as "1000.00".
                result = ((BigDecimal) result).toPlainString();
            }
        }
        else {
            return null;
        }
        return result;
    }

    public static Object convertItemValue(Object value, Long dataTypeId, Long dataPericisionId,
                                          Long dataRoundId) {
        // A null value or one whose text is empty gives null for every data type.
        if (null != value && !SWCStringUtils.isEmpty(value.toString())) {
            if (DataTypeEnum.STRING.getDbId() == dataTypeId) {
                return value.toString();
            }
            if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
                Date date;
                if (value instanceof Date) {
                    date = (Date) value;
                }
                else {
                    try {
                        // Text dates are parsed, and an unparsable string gives null rather than
                        // an exception. Both paths are returned as "yyyy-MM-dd" text.
                        date = SWCDateTimeUtils.parseDate(value.toString());
                    }
                    catch (ParseException pse) {
                        return null;
                    }
                }
                return SWCDateTimeUtils.format(date, "yyyy-MM-dd");
            }
            if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId || DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
                // Text that is not a decimal number makes the BigDecimal constructor throw
                // NumberFormatException, which is not caught here.
                BigDecimal realValue = new BigDecimal(value.toString());
                // 默认四舍五入
                RoundingMode roundingMode = RoundingMode.HALF_UP;
                // Rounding is HALF_UP unless the rounding id matches ROUNDDOWN or ROUNDUP.
                if (DataRoundEnum.ROUNDDOWN.getDbId() == dataRoundId) {
                    roundingMode = RoundingMode.DOWN;
                }
                else if (DataRoundEnum.ROUNDUP.getDbId() == dataRoundId) {
                    roundingMode = RoundingMode.UP;
                }
                // Amounts always use 2 decimals; other numbers take the scale mapped from the
                // precision id. For an amount of "12.345", HALF_UP gives 12.35, DOWN gives 12.34
                // and UP gives 12.35.
                int scale = DataTypeEnum.AMOUNT.getDbId() == dataTypeId ? 2 : DataPrecisionEnum.scaleById(dataPericisionId);
                return realValue.setScale(scale, roundingMode);
            }
            // Types other than string, date, numeric and amount are returned unchanged.
            return value;
        }
        else {
            return null;
        }
    }

    /**
     * Reads amtprecision from the "bd_currency" record with id 1; a missing record would make
     * getInt fail on null.
     */
    private static int getCNYAmtPrecision() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_currency");
        QFilter filter = new QFilter("id", "=", 1L);
        DynamicObject currency = helper.loadOne("id,amtprecision", new QFilter[] {filter});
        return currency.getInt("amtprecision");
    }

    public static String getBillListOrderBy(IFormView view, BillList billList) {

        // An order-by already set on the list's filter parameters takes priority over the column
        // defaults.
        String orderBy = billList.generalFilterParameter().getOrderBy();

        if (!SWCStringUtils.isEmpty(orderBy)) {
            return orderBy;
        }
        else {
            StringBuilder defaultOrderBuilder = new StringBuilder();
            ListGridView listGridView = view.getControl(billList.getListGridViewKey());
            List<Control> items = listGridView.getItems();
            for (int i = 0; i < items.size(); i++) {
                // Every grid item is cast to IListColumn, and operation columns are skipped.
                IListColumn column = (IListColumn) items.get(i);
                if (column instanceof ListOperationColumn) {
                    continue;
                }
                String tempOrder = column.getOrder();
                if (!SWCStringUtils.equals(tempOrder, "NotOrder")) {
                    // Columns whose order is "NotOrder" are left out. Two sorted columns give
                    // "name ASC,number DESC," before the trailing comma is cut.
                    defaultOrderBuilder.append(column.getListFieldKey()).append(' ').append(tempOrder).append(',');
                }
            }
            String defaultOrder = defaultOrderBuilder.toString();
            if (!SWCStringUtils.isEmpty(defaultOrder)) {
                // With no sortable columns the result is an empty string.
                defaultOrder = defaultOrder.substring(0, defaultOrderBuilder.length() - 1);
            }
            return defaultOrder;
        }
    }

}
