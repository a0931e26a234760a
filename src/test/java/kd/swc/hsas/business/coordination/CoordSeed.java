package kd.swc.hsas.business.coordination;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/**
 * The people and base data a change bill refers to (employee 1001, assignment 1011 on relation 1021,
 * payroll groups 1061/1062, calculation style 1091; the stop style 1030 is the shipped one), change
 * bills, and salary files saved as the salary-file form would.
 */
public final class CoordSeed {

    public static final long EMPLOYEE = 3000001001L;
    public static final long ASSIGNMENT = 3000001011L;
    public static final long REL = 3000001021L;
    public static final long OTHER_REL = 3000001022L;
    public static final long GROUP = 3000001061L;
    public static final long OTHER_GROUP = 3000001062L;
    public static final long STYLE = 3000001091L;

    private CoordSeed() {
    }

    public static String people() {
        return "'hsbs_employee':[{'id':3000001001,'boid':3000001001,'name':'Li Lei','empnumber':'E01'}],"
                + "'hsbs_assignment':[{'id':3000001011,'number':'A01'}],"
                + "'hsbs_empposorgrel':[{'id':3000001021,'assignment':3000001011,'adminorg':3000001031,'isprimary':'1'},"
                + "{'id':3000001022,'assignment':3000001011,'adminorg':3000001031,'isprimary':'1'}],"
                + "'haos_adminorghr':[{'id':3000001031},{'id':3000001032}],'bos_org':[{'id':3000001071}],'bd_country':[{'id':3000001081}],"
                + "'hsas_payrollgrp':[{'id':3000001061,'org':3000001071,'country':3000001081,'enable':'1','status':'C','iscurrentversion':'1'},"
                + "{'id':3000001062,'org':3000001071,'country':3000001081,'enable':'1','status':'C','iscurrentversion':'1'}],"
                + "'hsas_salarycalcstyle':[{'id':3000001091,'salarycalstyle':'1','enable':'1','status':'C'}],"
                + "'hpdi_coordbizobject':[{'id':3000001051,'versioncovertype':'0'}]";
    }

    /** A bill for relation 1021 (primary unless said otherwise) carrying the given target entries. */
    public static String bill(long id, String primary, String entries) {
        return "'hpdi_empcoordruleparam':[{'id':" + (id + 1) + ",'employee':3000001001,'isprimary_b':'" + primary
                + "','isprimary_c':'" + primary + "','effecttime_z':'2024-03-01','chgcategory_z':3000001061}],"
                + "'hpdi_verifbill':[{'id':" + id + ",'coordruleparam':" + (id + 1) + ",'assignment':3000001011,"
                + "'empposorgrel':3000001021,'coordbizobject':3000001051,'dealway':'1'," + entries + "}]";
    }

    /** The salary-file entry of a bill: payroll group, effective date, style 1091, admin org 1031. */
    public static String file(long group, String bsed) {
        return "'hsas_salaryfile':[{'payrollgroup':" + group + ",'bsed':'" + bsed + "','salarycalcstyle':3000001091,"
                + "'adminorg':3000001031,'name':'Li Lei'}]";
    }

    public static DynamicObject loadBill(long id) {
        return Store.get().findById("hpdi_verifbill", id);
    }

    /** A salary file saved through the save operation (current row and first version). */
    public static long savedFile(String number, long rel, long group, String bsed, String paystatus) {
        DynamicObject file = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salaryfile"));
        file.set("number", number);
        file.set("employee", EMPLOYEE);
        file.set("assignment", ASSIGNMENT);
        file.set("empposorgrel", rel);
        file.set("payrollgroup", group);
        file.set("salarycalcstyle", STYLE);
        file.set("paystatus", paystatus);
        file.set("status", "C");
        file.set("bsed", Values.toDate(bsed));
        new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] {file}, OperateOption.create());
        return file.getLong("id");
    }

    /** A new version of a saved file from the given date, with the given pay status. */
    public static void newVersion(long fileId, String bsed, String paystatus) {
        DynamicObject file = Store.get().findById("hsas_salaryfile", fileId);
        file.set("bsed", Values.toDate(bsed));
        file.set("bsled", null);
        file.set("paystatus", paystatus);
        new OperationServiceImpl().localInvokeOperation("saveafteraudit", new DynamicObject[] {file}, OperateOption.create());
    }
}
