/*
 * Part of the platform stand-in: reads every classpath resource of a folder with a given ending,
 * from class folders and from jars, in name order.
 */
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class Resources {

    private Resources() {
    }

    /**
     * Texts are keyed by resource URL plus file name, so the result comes back ordered by that
     * whole text, location first. Inside a jar, files in subfolders of the folder are read too; in
     * a class folder, only its direct files are read.
     */
    public static List<String> readAll(String folder, String ending) {
        TreeMap<String, String> texts = new TreeMap<>();
        try {
            Enumeration<URL> urls = Resources.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        if (file.getName().endsWith(ending)) {
                            texts.put(url + file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry entry = e.nextElement();
                        if (entry.getName().startsWith(folder + "/") && entry.getName().endsWith(ending)) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                texts.put(url + entry.getName(), read(in));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(texts.values());
    }

    public static String read(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
