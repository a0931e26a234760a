/*
 * Saves a batch of tax office records to "hbss_taxoffices". Each TaxOfficesEntity is copied field
 * by field into a new dynamic object, stamped with the current user and time, and all objects are
 * saved in one call.
 */
package kd.swc.hsas.business.cntax;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.swc.hsas.business.cntax.entity.TaxOfficesEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 税务机构数据操作帮助类
 */
public class TaxOfficesHelper {

    public static void saveTaxOfficesRecord(List<TaxOfficesEntity> dataList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hbss_taxoffices");
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("hbss_taxoffices");
        long userId = RequestContext.get().getCurrUserId();
        // One timestamp and one user id are shared by every record in the batch, so creation and
        // modification audit fields are identical across it.
        Date date = new Date();
        List<DynamicObject> recordList = new ArrayList<>(dataList.size());
        for (TaxOfficesEntity data : dataList) {
            DynamicObject dyn = (DynamicObject) objType.createInstance();

            dyn.set("officesname", data.getOfficesname());
            dyn.set("taxpayernum", data.getTaxpayernum());
            dyn.set("registnumber", data.getRegistnumber());
            dyn.set("companytype", data.getCompanytype());
            dyn.set("phonenumber", data.getPhonenumber());
            dyn.set("registdate", data.getRegistdate());
            dyn.set("description", data.getDescription());
            dyn.set("address", data.getAddress());
            dyn.set("description", data.getDescription());

            dyn.set("creator", userId);
            dyn.set("createtime", date);
            dyn.set("modifier", userId);
            dyn.set("modifytime", date);

            recordList.add(dyn);
        }
        // All rows are saved together in a single call; an empty input list saves an empty array.
        helper.save(recordList.toArray(new DynamicObject[recordList.size()]));
    }
}
