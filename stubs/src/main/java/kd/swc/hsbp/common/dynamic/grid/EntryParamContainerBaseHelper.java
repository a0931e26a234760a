/*
 * Stand-in for the payroll base module's EntryParamContainerBaseHelper: builds a dynamic entry
 * grid from column containers: the grid's design metadata with one column per container, and the
 * fields registered on the entry's row type.
 */
package kd.swc.hsbp.common.dynamic.grid;

import java.util.List;

import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.metadata.form.control.EntryAp;

public class EntryParamContainerBaseHelper {

    public static EntryAp createEntryAp(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        return entryAp;
    }

    public static EntryAp createControlAp(EntryAp entryAp, List<EntryParamContainer> params) {
        for (EntryParamContainer param : params) {
            entryAp.getItems().add(param.toControl());
        }
        return entryAp;
    }

    public static void registProp(List<EntryParamContainer> params, EntryType entryType) {
        for (EntryParamContainer param : params) {
            if (entryType.getProperty(param.getKey()) == null) {
                entryType.registerProperty(param.createProp());
            }
        }
    }

    public static Features createInitFeature(boolean value) {
        Features features = new Features();
        features.setCopyable(value);
        features.setExportable(value);
        features.setImportable(value);
        features.setTotalable(value);
        return features;
    }
}
