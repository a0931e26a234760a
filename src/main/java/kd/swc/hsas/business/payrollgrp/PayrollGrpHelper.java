/*
 * Filters the list opened from an F7 selection field before it shows. It requires a country and an
 * org already chosen on the form, and then limits the list by country.
 */
package kd.swc.hsas.business.payrollgrp;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class PayrollGrpHelper {

    public static void setFilter(BeforeF7SelectEvent args, IFormView view){
        ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
        //国家/地区
        long country = view.getModel().getDataEntity().getLong("country.id");
        // A country id of 0 means none is chosen yet. Selection is then cancelled with a notice
        // instead of opening an unfiltered list.
        if (country == 0){
            String msg = ResManager.loadKDString("请先选择国家/地区","PayrollGrpHelper_0","swc-hsas-business", new Object[0]);
            view.showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        //薪酬组织
        long org = view.getModel().getDataEntity().getLong("org.id");
        // The org is checked only after the country, so when both are missing only the country
        // message appears.
        if (org == 0){
            String msg = ResManager.loadKDString("请先选择算发薪管理组织。","PayrollGrpHelper_5","swc-hsas-business", new Object[0]);
            view.showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        // For example, with country 1 the list shows rows whose country is 1 plus every row whose
        // areatype is "1", whatever its country.
        QFilter qFilter = new QFilter("country","=",country);
        qFilter.or(new QFilter("areatype","=","1"));
        showParameter.getListFilterParameter().setFilter(qFilter);
    }
}
