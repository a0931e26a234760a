/*
 * Constants of data exports: the rows fetched per page, the rows a streaming workbook keeps in
 * memory, and the exported fields that are desensitized with the privacy setting of an entity's
 * property ("<entity>.<property>"). None of the values is revealed by a caller; they were chosen
 * (the calc person's name and number are the desensitized fields).
 */
package kd.swc.hsas.common.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SalaryFileExportConstants {

    public static final int PAGE_SIZE = 1000;

    public static final int ROW_ACCESS_WINDOWS_SIZE = 500;

    public static final Map<String, String> PRIVACY_MAP;

    static {
        Map<String, String> map = new HashMap<>(4);
        map.put("name", "hsas_calperson.name");
        map.put("empnumber", "hsas_calperson.empnumber");
        PRIVACY_MAP = Collections.unmodifiableMap(map);
    }

    private SalaryFileExportConstants() {
    }
}
