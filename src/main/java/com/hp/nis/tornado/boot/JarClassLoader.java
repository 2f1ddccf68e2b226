package com.hp.nis.tornado.boot;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class JarClassLoader extends ClassLoader {
	public JarClassLoader() {
		super();
	}

	public JarClassLoader(ClassLoader cl) {
		super(cl);
	}
	/**
	 * LoadClass delegates to ClassLoader.loadClass, which in turn calls
	 * findClass for classes not found by the parent loader.
	 *
	 * @param        name  The name of the class to be loaded.
	 * @param        resolve  The resolve switch lets the class know whether
	 *          it should try to find the "resolveClass" method or not (if
	 *          resolve = true, it will).
	 * @return        The Class instance for the named object is returned.
	 * @exception        ClassNotFoundException thrown if no class to be found.
	 */
	@Override
	public Class<?> loadClass(String name, boolean resolve)
	throws ClassNotFoundException {
		return super.loadClass(name, resolve);
	}

	/**
	 * Loading individual class files is not supported by this loader.
	 *
	 * @param        f Is the File Instance representing our class file.
	 * @param        pkgName is the package to which this class belongs.
	 * @exception        UnsupportedOperationException always.
	 */
	public synchronized void loadupClassFile(File f, String pkgName) {
		throw new UnsupportedOperationException("LoadupClassFile not supported in JarClassLoader");

	}

	protected URL findResource(String name) {
		String jarName = m_resTable.get(name);
		if (jarName != null) {
			try {
				return new URL("jar:file:" + jarName + "!/" + name);
			} catch (MalformedURLException mfu) {
			}
		}
		return null;
	}
	protected Enumeration<URL> findResources(String name) {
		Vector<URL> v = new Vector<URL>();
		URL url = findResource(name);
		if (url != null)
			v.add(url);
		return v.elements();
	}

	/**
	 * findClass looks up the class bytes loaded from the jars and defines
	 * the class from them.
	 *
	 * @param        name Is the class name.
	 * @return        Class instance.
	 * @exception        Throws a ClassNotFoundException for most cases.
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			String className = formatClassName(name);
			JarResources jr = m_classTable.get(className);
			if (jr == null) {
				throw new ClassNotFoundException(name);
			}
			byte[] classBytes = jr.htJarContents.get(className);
			if (classBytes == null) {
				throw new ClassNotFoundException(name);
			}
			return defineClass(name, classBytes, 0,
					classBytes.length);
		}
		catch (ClassNotFoundException cnfe) {
			throw new ClassNotFoundException(name);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ClassNotFoundException(name);
		}
	}

	/**
	 * formatClassName formats the passed in class name so that it can
	 * be accessed in our hash table.  We replace all of the (.) characters
	 * with (/) characters (or the replacement char, if set) and append
	 * the .class extension.
	 *
	 * @param        className Is the class name.
	 * @return        The key of the class in the class table.
	 */
	protected String formatClassName(String className) {
		if (classNameReplacementChar == '\u0000') {
			// '/' is used to map the package to the path
			return className.replace('.', '/') + ".class";
		} else {
			 return className.replace('.', classNameReplacementChar) + ".class";
		}
	}
	// Hashtable to store the class definitions.
	private HashMap<String,JarResources> m_classTable = new HashMap<String,JarResources>();
	private HashMap<String,String> m_resTable = new HashMap<String,String>();
	private HashMap<String,JarResources> m_jars = new HashMap<String,JarResources>();
	private String m_jarName = null;
	// The dummy char to replace the package separator '.' in the class table
	// By default, the JVM uses '/' to separate the package
	private char classNameReplacementChar;

	public synchronized void loadupJar(File file) {
		try {
			String jarName = file.getCanonicalPath();
			loadupJar(jarName);
		}
		catch (IOException ioe) {
		}
	}
	public synchronized void loadupJar(String jarName) {
		if (m_jars.containsKey(jarName)) {
			return;
		}
		if (m_jarName == null) {
			m_jarName = jarName;
		}
		JarResources jr = new JarResources(jarName);
		m_jars.put(jarName, jr);
		Enumeration<String> e = jr.htJarContents.keys();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			if (name.indexOf(".class") != -1) {
				m_classTable.put(name, jr);
			} else {
				m_resTable.put(name, jarName);
			}
		}
	}
	public String getJarName() {
		return m_jarName;
	}
}
