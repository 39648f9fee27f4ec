/*
 * Loads a native library at most once per pair of requesting class and base name, turning the name
 * into a file specific to platform and CPU architecture under the application's "native"
 * directory. A set of such pairs, guarded by the synchronized load method, records what was
 * already requested. A second routine keeps a list of library file paths in user preferences: it
 * deletes listed files that this run has not recorded, then stores the recorded set in their
 * place.
 */
package org.welrano.utils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import org.welrano.common.utils.AppUtils;
import org.welrano.common.utils.Platform;

public class LibraryLoader {

    private static Preferences prefs = Preferences.userNodeForPackage(LibraryLoader.class);
    private static Set<String> libFiles = new HashSet<String>();
    private static final Set<Pair<Class<?>, String>> loadedLibraries = new HashSet<Pair<Class<?>, String>>();

    public static synchronized void loadLibrary(Class<?> forClass, String libName) throws IOException {
        Pair<Class<?>, String> key = new Pair<Class<?>, String>(forClass, libName);
        if (loadedLibraries.contains(key)) {
            return;
        }

        // The pair is recorded before loading, so if System.load throws, later calls return at
        // once without another try.
        loadedLibraries.add(key);

        String osName = Platform.getCanonicalPlatformName();
        String osArch = System.getProperty("os.arch");
        // For base name "foo", platform name P and arch "amd64", this gives "foo-P-amd64";
        // mapLibraryName then adds the platform's prefix and suffix, such as "libfoo-P-amd64.so"
        // on Linux.
        libName += "-" + osName + "-" + osArch;
        libName = System.mapLibraryName(libName);

        File appDir = AppUtils.getApplicationDirectory(forClass);
        File nativeDir = new File(appDir, "native");
        File libFile = new File(nativeDir, libName);

        System.load(libFile.getAbsolutePath());
    }

    private static void cleanupAndAdd(String libFileName) {
        String oldFiles = prefs.get("Libraries", "");
        // The stored list is joined with File.pathSeparator; quoting makes the split treat that
        // separator literally rather than as a regular expression.
        String[] files = oldFiles.split(Pattern.quote(File.pathSeparator));
        for (String oldFile : files) {
            if (!libFiles.contains(oldFile)) {
                new File(oldFile).delete();
            }
        }

        libFiles.add(libFileName);
        StringBuilder newFiles = new StringBuilder();
        for (String file : libFiles) {
            if (newFiles.length() > 0) {
                newFiles.append(File.pathSeparator);
            }
            newFiles.append(file);
        }
        prefs.put("Libraries", newFiles.toString());
        try {
            prefs.flush();
        } catch (BackingStoreException ex) {
            ex.printStackTrace();
        }
    }
}
