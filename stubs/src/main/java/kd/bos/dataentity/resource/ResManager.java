/*
 * Stand-in for the platform's ResManager: user texts. loadKDString answers the given text
 * (MessageFormat-filled when arguments are given). getLocaleString holds the text under zh_CN and,
 * for the other languages, the translation that a resource i18n/<project>_<lang>.properties gives
 * for the key, if any.
 */
package kd.bos.dataentity.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    private static final String[] LANGS = {"zh_TW", "en"};
    private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }

    /** The language of the current context, as a LocaleString item key (zh_CN, zh_TW, en). */
    public static String getLanguage() {
        return RequestContext.get().getLang().getItemKey();
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        LocaleString value = new LocaleString(text);
        for (String lang : LANGS) {
            String translated = bundle(systemType, lang).getProperty(resourceId);
            if (translated != null) {
                value.setItem(lang, translated);
            }
        }
        return value;
    }

    private static Properties bundle(String project, String lang) {
        return BUNDLES.computeIfAbsent(project + "_" + lang, name -> {
            Properties props = new Properties();
            try (InputStream in = ResManager.class.getClassLoader().getResourceAsStream("i18n/" + name + ".properties")) {
                if (in != null) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return props;
        });
    }
}
