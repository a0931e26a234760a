/*
 * One export batch: the pay details one template writes in one export run (recordId), with the
 * operation key and lock uuid under which those details are held until the batch is done.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.List;

public class BankOfferBatchExportDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String recordId;

    private final String batchId;

    private final List<Long> payDetailIds;

    private final String operate;

    private final String lockUuid;

    public BankOfferBatchExportDTO(String recordId, String batchId, List<Long> payDetailIds, String operate, String lockUuid) {
        this.recordId = recordId;
        this.batchId = batchId;
        this.payDetailIds = payDetailIds;
        this.operate = operate;
        this.lockUuid = lockUuid;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getBatchId() {
        return batchId;
    }

    public List<Long> getPayDetailIds() {
        return payDetailIds;
    }

    public String getOperate() {
        return operate;
    }

    public String getLockUuid() {
        return lockUuid;
    }
}
