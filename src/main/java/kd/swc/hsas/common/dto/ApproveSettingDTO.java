/*
 * The overview columns of an approval-bill template, as the template designer fills them.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.List;

public class ApproveSettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ApproveSettingViewDTO> approveSettingViewDTOList;

    public List<ApproveSettingViewDTO> getApproveSettingViewDTOList() {
        return approveSettingViewDTOList;
    }

    public void setApproveSettingViewDTOList(List<ApproveSettingViewDTO> approveSettingViewDTOList) {
        this.approveSettingViewDTOList = approveSettingViewDTOList;
    }
}
