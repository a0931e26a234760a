/*
 * Stand-in for the platform's IPageCache: text values kept for one page (form instance) by key.
 * The stand-in's implementation is kd.bos.stub.form.PageCache.
 */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
