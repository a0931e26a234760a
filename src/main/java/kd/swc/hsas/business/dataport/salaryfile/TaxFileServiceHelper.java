/*
 * Fills in dropdown options for the combo fields of the "hsas_taxfiletmp" entity that have none,
 * using base data fetched for China from the "itc" service. Any other entity id leaves the type
 * unchanged, and fields that get no data keep their empty option list.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.swc.hsbp.common.constants.SWCBaseConstants;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>个税档案下拉项工具类</p>
 */
public class TaxFileServiceHelper {

    public static void setComboItem(String entityId, MainEntityType entityType){
        if (StringUtils.equals("hsas_taxfiletmp", entityId)) {
            // Only combo fields with no options are requested and later filled; fields that
            // already have options are never touched.
            List<String> dataProps = Lists.newArrayList();
            entityType.getAllFields().forEach((field, property) -> {
                if (property instanceof ComboProp && CollectionUtils.isEmpty(((ComboProp) property).getComboItems())) {
                    dataProps.add(field);
                }
            });
            // 国家id, 基础数据属性
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("itc", "itcBaseDataApiService",
                    "findBaseData", new Object[]{SWCBaseConstants.COUNTRY_ID_CHINA, dataProps});
            // Any result other than a HashBasedTable under "data", null included, leaves the
            // entity type as it was.
            Object resultData = result.get("data");
            if (result.get("data") == null){
                return;
            }
            if(!(resultData instanceof HashBasedTable)){
                return;
            }
            Map<String, List<ValueMapItem>> propComboMap = Maps.newHashMapWithExpectedSize(dataProps.size());
            @SuppressWarnings("unchecked")
            Table<String, String, LinkedHashMap<String, String>> dataMap = ((HashBasedTable<String, String, LinkedHashMap<String, String>>) resultData);
            // The column key names the property, and the row key is not used. Cells in different
            // rows for the same property append to one shared list, in the order of each value
            // map.
            dataMap.cellSet().forEach(cell -> {
                String dataProp = cell.getColumnKey();
                LinkedHashMap<String, String> valueMap = cell.getValue();
                if(valueMap != null){
                    List<ValueMapItem> comboItems = propComboMap.computeIfAbsent(dataProp, k -> Lists.newArrayList());
                    // Each map entry becomes one option, with the key as the value and the entry's
                    // value as its display name.
                    valueMap.forEach((k, val) ->
                            comboItems.add(new ValueMapItem(null, k, new LocaleString(val)))
                    );
                }
            });
            // Fields without collected options are skipped, so an empty list never replaces the
            // existing one.
            for (String dataProp : dataProps) {
                List<ValueMapItem> comboItems = propComboMap.get(dataProp);
                if (CollectionUtils.isEmpty(comboItems)){
                    continue;
                }
                ((ComboProp)entityType.getProperty(dataProp)).setComboItems(comboItems);
            }
        }
    }

}
