/*
 * Stand-in for the payroll base module's SWCPageCache: typed values in the page cache of one page,
 * found by page id (or by a view's page id). It shares the page's values with every other page
 * cache on the same page id (kd.bos.stub.form.PageCache): values keep their type, and
 * saveChanges() pushes them to the page.
 */
package kd.swc.hsbp.common.cache;

import kd.bos.form.IFormView;
import kd.bos.stub.form.PageCache;

public class SWCPageCache {

    private final PageCache cache;

    public SWCPageCache(String pageId) {
        this.cache = new PageCache(pageId);
    }

    public SWCPageCache(IFormView view) {
        this(view.getPageId());
    }

    public void put(String key, Object value) {
        cache.putObject(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        return cache.getObject(key, type);
    }

    public void saveChanges() {
        cache.saveChanges();
    }
}
