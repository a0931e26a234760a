/*
 * Default methods mixed into form plugins of the bank account change pages: they open F7 lists and
 * other forms as modals, read the picked row back and colour a changed grid row. Every popup
 * registers a close callback whose action id is the form id, so the plugin's close handler can
 * tell popups apart. openPopupListOfF7Name also calls setCustomParamForPopupList, an empty hook
 * that implementers can override to adjust the list before it opens. Constants such as
 * BANK_ACCOUNT_PROS come from BankAccountModifyConstants.
 */
package kd.swc.hsas.business.modifybankaccount.view;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.constants.BankAccountModifyConstants;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.util.SWCGridUtils;

public interface SetCommonViewProperties extends BankAccountModifyConstants {

    default void openPopupListOfF7Name(AbstractFormPlugin formPlugin, String f7Name) {
        // Shortcut with no custom parameters; the argument order differs from the three-argument
        // overload.
        openPopupListOfF7Name(f7Name, formPlugin, null);
    }

    default void openPopupListOfF7Name(String f7Name, AbstractFormPlugin formPlugin, Map<String, Object> customParams) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(f7Name, false);

        //下拉列表默认显示启用的原因
        if ("hsbs_acctmodifyreasonf7".equals(f7Name)) {
            // The filter is appended to the list's existing filters and the filter parameter is
            // rebuilt from that list, so only enabled reasons are offered.
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilters.add(qFilter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }

        //下拉列表默认显示未删除的个人银行卡
        if ("hsbs_perbankcard_f7add".equals(f7Name)) {
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = new QFilter("isdelete", "=", "0");
            // Besides excluding deleted cards, this limits the list to the current history version
            // of each record.
            qFilter.and(BaseDataHisHelper.getHisCurrFilter());  //只显示当前版本的记录
            qFilters.add(qFilter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
            showParameter.setShowTitle(false);
        }

        // Custom params are set only when the map is non-empty; the hook below still receives the
        // map, possibly null.
        if (customParams != null && customParams.size() > 0) {
            showParameter.setCustomParams(customParams);
        }
        // Called after the built-in filters and params, so an override can add to them for the
        // given list.
        setCustomParamForPopupList(showParameter, f7Name, customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is the list's form id, which is what the plugin's close handler must
        // compare against.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, f7Name));
        formPlugin.getView().showForm(showParameter);
    }

    default void setCustomParamForPopupList(ListShowParameter showParameter, String mark, Map<String, Object> customParams) {
    }


    /**
     * 从返回List弹窗中获取选中列表第一行的主键值（long型）
     *
     * @param returnData 返回List弹窗打开的弹窗返回值
     * @return
     */
    default Optional<Long> getPrimaryKeyValueOfFromList(Object returnData) {
        // Empty when returnData is null or the selection is empty; otherwise holds the first
        // selected row's primary key. returnData must be a ListSelectedRowCollection and the key a
        // Long, or the casts throw ClassCastException.
        Optional<Long> primaryKeyOpt = Optional.ofNullable(returnData)
                .filter(dataList -> ((ListSelectedRowCollection) dataList).size() > 0)
                .map(dataList -> ((ListSelectedRowCollection) dataList).get(0))
                .map(selectedRowVal -> (Long) selectedRowVal.getPrimaryKeyValue());

        return primaryKeyOpt;
    }


    /**
     * 设置当前行的单据字段值的颜色
     *
     * @param view     被设置的视图
     * @param rowIndex 当前修改的行下标
     */
    default void setCurrIndexValColor(IFormView view, int rowIndex) {
        // Sets the colour #26B175 on every field listed in BANK_ACCOUNT_PROS in that row of
        // entryentity, through the client view proxy.
        IClientViewProxy clientService = (IClientViewProxy) view.getService(IClientViewProxy.class);
        for (String bankInfoKey : BANK_ACCOUNT_PROS) {
            SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, bankInfoKey, "#26B175");
        }
    }

    /**
     * 打开下拉列表f7或弹窗列表（无需默认选中显示)
     *
     * @param f7Name
     * @param formPlugin
     * @param customParams
     * @param needCallBack
     */
    default void openPopupOfF7Name(String f7Name, AbstractFormPlugin formPlugin, Map<String, Object> customParams, boolean needCallBack) {
        // Opens a plain form rather than a list, so no list filters apply; f7Name is used as the
        // form id.
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null && customParams.size() > 0) {
            showParameter.setCustomParams(customParams);
        }
        if (needCallBack) {
            showParameter.setCloseCallBack(new CloseCallBack(formPlugin, f7Name));
            // Stores the child page id under f7Name plus this view's page id, so the plugin can
            // later find the opened popup; this happens only when a callback is requested.
            formPlugin.getPageCache().put(f7Name + formPlugin.getView().getPageId(), showParameter.getPageId());
        }
        showParameter.setFormId(f7Name);
        formPlugin.getView().showForm(showParameter);
    }

}
