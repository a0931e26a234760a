/*
 * Collects the per-record results of a write-back in one list.
 */
package kd.swc.hsas.business.agencypay.skywriteback.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 代发回写返回结果
 */
public class SKYWriteBackResult {

    //返回结果集合
    private List<SKYWriteBackResultData> data;

    public List<SKYWriteBackResultData> getData() {
        return data;
    }

    public void setData(List<SKYWriteBackResultData> data) {
        this.data = data;
    }

    /**
     * The list is created on the first add, so getData returns null until addData or setData has
     * been called. Null entries are accepted.
     */
    public void addData(SKYWriteBackResultData resultData) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.add(resultData);
    }

    @Override
    public String toString() {
        return "SKYWriteBackResult{" +
                "data=" + data +
                '}';
    }
}
