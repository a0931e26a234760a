/*
 * Checks the field keys of the salary-file import and export layouts that PersonImportHelper
 * builds after extra-field rows are seeded into hsas_salaryfileextfield. For import, a disabled
 * row drops its key, an illegal key is ignored and the default order stays. For export, disabling
 * an import key removes every column that comes from it.
 */
package kd.swc.hsas.business.dataport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StandInTest;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

/** Column layouts of the salary-file import and export, with the stored extra-field configuration applied. */
class SalaryFileLayoutTest extends StandInTest {

    @Test
    void disabledFieldIsDroppedAndIllegalKeysIgnoredWhileDefaultOrderIsKept() {
        // a.b.c is enabled but illegal, so it is ignored. adminorg.number is disabled, so it drops
        // out of the layout.
        seed("{'store':{'hsas_salaryfileextfield':["
                + "{'id':3000001001,'fieldkey':'number','isimport':true,'enable':true,'index':1},"
                + "{'id':3000001002,'fieldkey':'a.b.c','isimport':true,'enable':true,'index':2},"
                + "{'id':3000001003,'fieldkey':'adminorg.number','isimport':false,'enable':false,'index':3}]}}");

        ImportEntityRel rel = PersonImportHelper.getSalaryFileImportEntityRel();

        // There are ten keys in default order. Neither a.b.c nor adminorg.number appears, and
        // number keeps first place although its seeded index is only 1.
        assertEquals(Arrays.asList("number", "employee.empnumber", "empposorgrel.number", "org.number",
                "payrollregion.number", "payrollgroup.name", "empgroup.number", "salarycalcstyle.name", "bsed",
                "changereason.name"), Arrays.asList(rel.getMainEntity().getFieldKey()));
    }

    @Test
    void disabledImportKeyRemovesAllItsExportColumns() {
        // Only payrollgroup.name is disabled; the other two rows are enabled export keys.
        seed("{'store':{'hsas_salaryfileextfield':["
                + "{'id':3000001001,'fieldkey':'number','isexport':true,'enable':true,'index':1},"
                + "{'id':3000001002,'fieldkey':'org.number','isexport':true,'enable':true,'index':2},"
                + "{'id':3000001003,'fieldkey':'payrollgroup.name','isexport':true,'enable':false,'index':3}]}}");

        ImportEntityRel rel = PersonImportHelper.getSalaryFileExportEntityRel();

        // No payrollgroup column remains, while the other fields keep their default positions,
        // many as a name and number pair. There are 26 keys in all.
        assertEquals(Arrays.asList("number", "employee.name", "employee.empnumber", "firstbsed", "bsled",
                "salarycalcstyle.name", "salarycalcstyle.number", "paystatus", "org.name", "org.number",
                "payrollregion.name", "payrollregion.number", "adminorg.name", "adminorg.number", "isescrowstaff",
                "empgroup.name", "empgroup.number", "empposorgrel.number", "empposorgrel.adminorg.name",
                "empposorgrel.adminorg.number", "status", "changereason.name", "modifier.name", "modifytime",
                "creator.name", "createtime"), Arrays.asList(rel.getMainEntity().getFieldKey()));
    }
}
