/*
 * Hands the rows of a bank-offer file to the workbook writer a page at a time. The rows added are
 * served in pages of PAGE_SIZE; a subclass may serve its pages from elsewhere.
 */
package kd.swc.hsas.business.bankoffer.excel;

import java.util.ArrayList;
import java.util.List;

public abstract class PageBatchDataProvider {

    /** Rows per page: not revealed by any caller, chosen. */
    private static final int PAGE_SIZE = 1000;

    private final List<List<Object>> rows = new ArrayList<>(16);

    private int next;

    public PageBatchDataProvider addData(List<List<Object>> data) {
        if (data != null) {
            rows.addAll(data);
        }
        return this;
    }

    public boolean hasNextPage() {
        return next < rows.size();
    }

    public List<List<Object>> nextPage() {
        int end = Math.min(next + PAGE_SIZE, rows.size());
        List<List<Object>> page = rows.subList(next, end);
        next = end;
        return page;
    }
}
