package org.welrano.common.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts jar files of extension folders (JavaSound service providers) on a class loader that the
 * threads using them are given.
 */
public class ClassLoaderUtils {

	private static final Map<String, File[]> pushedJars = new LinkedHashMap<String, File[]>();
	private static ClassLoader classLoader = null;

	/**
	 * Puts every jar file of the folder on the class loader, under the given name; a second push
	 * under the same name replaces the first. A missing folder pushes nothing.
	 */
	public static synchronized void pushAllJarFiles(String name, File dir) {
		File[] jars = dir.listFiles();
		List<File> result = new ArrayList<File>();
		if (jars != null) {
			for (File jar : jars) {
				if (jar.isFile() && jar.getName().toLowerCase().endsWith(".jar")) {
					result.add(jar);
				}
			}
		}
		pushedJars.put(name, result.toArray(new File[result.size()]));
		classLoader = null;
		ensureClassPath();
	}

	/**
	 * Makes the current thread see the pushed jar files through its context class loader.
	 */
	public static synchronized void ensureClassPath() {
		if (pushedJars.isEmpty()) {
			return;
		}
		if (classLoader == null) {
			List<URL> urls = new ArrayList<URL>();
			for (File[] jars : pushedJars.values()) {
				for (File jar : jars) {
					try {
						urls.add(jar.toURI().toURL());
					} catch (MalformedURLException ex) {
						ex.printStackTrace();
					}
				}
			}
			classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), ClassLoaderUtils.class.getClassLoader());
		}
		Thread.currentThread().setContextClassLoader(classLoader);
	}
}
