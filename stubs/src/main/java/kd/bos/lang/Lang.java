/*
 * Stand-in for the platform's Lang: the languages the stand-in context can carry.
 */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }

    /** The item key a LocaleString keeps this language's text under. */
    public String getItemKey() {
        return this == en_US ? "en" : name();
    }
}
