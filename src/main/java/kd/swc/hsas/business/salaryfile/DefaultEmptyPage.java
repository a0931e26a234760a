/*
 * Builds the launch parameters for a placeholder form, and restores that form's labels and image
 * from those parameters once it opens. A caller constructs an instance with a page-type enum and
 * may call setShowMessage, which routes the text to the card-name or the no-data label parameter
 * according to that type. The caller then passes getFormShowParameter to a view's showForm. On the
 * opened form, initPage reads the same custom-parameter keys back from its own view, sets the
 * label texts and image URL, and hides the part the chosen type does not use.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.swc.hsas.common.enums.DefaultEmptyPageEnum;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 缺省的空白页面
 *
 */
public class DefaultEmptyPage {
    
    /**
     * Form id that every instance opens; initPage expects the opened form to have controls keyed
     * by the constants below.
     */
    private static final String PAGE_NUMBER = "hsas_defaultemptypage";
    
    /**
     * 缺省页面类型变量 ，该值是DefaultEmptyPageEnum里面的PageType整形值
     */
    public static final String PAGE_TYPE_PARAM = "pageTypeParam";
        
    /**
     * 缺省的说明名称场景使用的变量
     */
    public static final String LBL_CONTENT = "nodatalblcontent";
    
    /**
     * 缺省的图片场景使用的变量
     */
    public static final String IMAGE = "image";
    
    /**
     * 新建的卡片场景使用，显示的【暂无XXX】的信息变量
     */
    public static final String CARD_NAME = "cardname";
    
    /**
     * 显示【新增】标签字段值场景使用
     */
    public static final String NEW_LABEL = "newlabel";
    
    /**
     * 显示点的标签字段值场景使用
     */
    public static final String DOT_LABEL = "dotlabel";
    
    /**
     * 显示【新增】和点所在的flexpanel的ap，设置为不可见场景使用
     */
    public static final String NEW_FLEX_PANEL_AP = "flexpanelap";
    
    /**
     * Each instance owns exactly one parameter object, which the constructor and setShowMessage
     * change and the getters return without copying.
     */
    private FormShowParameter formShowParameter = new FormShowParameter();
    
    /**
     * 生成一个缺省的页面
     * @param defaultEmptyPageEnum 缺省页面类型
     * @param targetKey 打开页面的目标容器，为空时不设置
     * @param showType 打开方式
     */
    public DefaultEmptyPage(DefaultEmptyPageEnum defaultEmptyPageEnum, String targetKey, ShowType showType) {
        this.formShowParameter.setFormId(PAGE_NUMBER);
        this.formShowParameter.getOpenStyle().setShowType(showType);
        // A null or empty target key leaves the container unset, so only the show type decides
        // where the form opens.
        if (SWCStringUtils.isNotEmpty(targetKey)) {
            this.formShowParameter.getOpenStyle().setTargetKey(targetKey);
        }
        // The enum's integer page type is stored rather than the enum itself; setShowMessage and
        // initPage both cast it back to Integer and look the enum up again.
        this.formShowParameter.setCustomParam(PAGE_TYPE_PARAM, defaultEmptyPageEnum.getPageType());
    }
    
    /**
     * 设置缺省页面的显示信息
     * @param showMessage 按照pageTypeParam的值来填入相应的信息
     */
    public void setShowMessage(String showMessage) {
        Object customParam = this.formShowParameter.getCustomParam(PAGE_TYPE_PARAM);
        DefaultEmptyPageEnum defaultEmptyPageEnum = DefaultEmptyPageEnum.getPageType(
                ((Integer) customParam).intValue());
        // Page types other than these two drop the message without storing anything.
        if (DefaultEmptyPageEnum.VIEW_DATA_PAGE_TYPE == defaultEmptyPageEnum) {
            setNoDataLabelContent(showMessage);
        } else if (DefaultEmptyPageEnum.NEW_DATA_PAGE_TYPE == defaultEmptyPageEnum) {
            setCardNameValue(showMessage);
        }
    }
    
    private void setCardNameValue(String cardNameValue) {
        this.formShowParameter.setCustomParam(CARD_NAME, cardNameValue);
    }

    private void setNoDataLabelContent(String noDataLabelContentValue) {
        this.formShowParameter.setCustomParam(LBL_CONTENT, noDataLabelContentValue);
    }
    
    /**
     * 获取用户的自定义参数列表，这里主要是返回值用来创建打开界面来使用
     */
    public Map<String, Object> getCustomParams() {
        return this.formShowParameter.getCustomParams();
    }
    
    /**
     * 获取创建的打开界面参数FormShowParameter对象
     */
    public FormShowParameter getFormShowParameter() {
        return this.formShowParameter;
    }
    
    /**
     * 调用该方法初始化页面
     * @param view
     */
    public static void initPage(IFormView view) {
        // Parameters come from the view itself, so this only works for forms opened with
        // parameters carrying the keys this class defines.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam(PAGE_TYPE_PARAM);
        DefaultEmptyPageEnum defaultEmptyPageEnum = DefaultEmptyPageEnum.getPageType(
                ((Integer) customParam).intValue());
        // An unknown page type stops initialization with a localized error before any control is
        // touched.
        if (defaultEmptyPageEnum == null) {
            throw new KDException(new ErrorCode("", 
                ResManager.loadKDString("薪资档案页面异常，请联系管理员。", "DefaultEmptyPage_2", "swc-hsas-business", new Object[] {})),
                new Object[] {});
        }
        String cardNameLabelValue = (String) formShowParameter.getCustomParam(CARD_NAME);
        // When a parameter is absent or empty, its label keeps its design-time text.
        if (SWCStringUtils.isNotEmpty(cardNameLabelValue)) {
            Label label = (Label) view.getControl(CARD_NAME);
            label.setText(cardNameLabelValue);
        }
        String noDataLabelValue = (String) formShowParameter.getCustomParam(LBL_CONTENT);
        if (SWCStringUtils.isNotEmpty(noDataLabelValue)) {
            Label label = (Label) view.getControl(LBL_CONTENT);
            label.setText(noDataLabelValue);
        }
        // 图片信息的恢复
        Image imageControl = (Image) view.getControl(IMAGE);
        // The image URL is never passed as a parameter; it always comes from the enum looked up
        // above.
        imageControl.setUrl(defaultEmptyPageEnum.getImageUrl());
        // 按照页面展示的情况来设置内容的情况
        if (defaultEmptyPageEnum == DefaultEmptyPageEnum.VIEW_DATA_PAGE_TYPE) {
            view.setVisible(false,new String[]{NEW_FLEX_PANEL_AP});
        } else if (defaultEmptyPageEnum == DefaultEmptyPageEnum.NEW_DATA_PAGE_TYPE) {
            view.setVisible(false, new String[]{LBL_CONTENT});
        }
    }
    
    public static String buildCardNameValue(String dynamicObjectStatus, String pageNumber) {
        // 卡片上信息的展示
        String pre;
        // Only status "E" picks the shorter pattern; any other status, including null, picks the
        // other one. Either pattern's %s takes the page name, so with page name X the result is
        // the chosen pattern with X in place of %s. Formatting uses Locale.ROOT.
        if (SWCStringUtils.equals(dynamicObjectStatus, "E")) {
            pre = ResManager.loadKDString("无%s", "DefaultEmptyPage_1", "swc-hsas-business", new Object[] {});
        } else {
            pre = ResManager.loadKDString("暂无%s", "DefaultEmptyPage_0", "swc-hsas-business", new Object[] {});
        }
        String pageName = SalaryFileUtils.getPageNameByPageNumber(pageNumber);
        return String.format(Locale.ROOT, pre, pageName);
    }
    
}
