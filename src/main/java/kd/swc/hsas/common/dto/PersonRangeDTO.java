/*
 * What a salary file's person looks like to a pay rule's special conditions: the values of the
 * fields those conditions filter on (field name to value), read from hsas_payaccountpersonquery.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PersonRangeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> dtoNameLangMap = new HashMap<>(16);

    public void addDtoNameLangMap(String fieldName, Object value) {
        dtoNameLangMap.put(fieldName, value);
    }

    public Map<String, Object> getDtoNameLangMap() {
        return dtoNameLangMap;
    }
}
