/*
 * Stand-in for the platform's LabelAp: the design metadata of a label (text, font, colour, line
 * height, hover tips); its control map holds the tips' content under "tips".
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private Tips ctlTips;

    public void setName(LocaleString name) {
        put("name", name);
    }

    public void setFontSize(int fontSize) {
        put("fontsize", fontSize);
    }

    public void setForeColor(String foreColor) {
        put("forecolor", foreColor);
    }

    public void setFontWeight(String fontWeight) {
        put("fontweight", fontWeight);
    }

    public void setLineHeight(String lineHeight) {
        put("lineheight", lineHeight);
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (ctlTips != null && ctlTips.getContent() != null) {
            control.put("tips", ctlTips.getContent().getLocaleValue());
        }
        return control;
    }
}
