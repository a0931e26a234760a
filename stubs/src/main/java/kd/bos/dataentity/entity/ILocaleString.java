/*
 * Stand-in for the platform's ILocaleString: a text held per language.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();

    String getLocaleValue_en();

    String getItem(String lang);

    void setItem(String lang, String value);
}
