/*
 * Stand-in for the HR module's HRPageCache: values in the page cache of a view's page, shared with
 * every other page cache on the same page id (kd.bos.stub.form.PageCache).
 */
package kd.hr.hbp.common.cache;

import kd.bos.form.IFormView;
import kd.bos.stub.form.PageCache;

public class HRPageCache {

    private final PageCache cache;

    public HRPageCache(IFormView view) {
        this.cache = new PageCache(view.getPageId());
    }

    public void put(String key, Object value) {
        cache.putObject(key, value);
    }
}
