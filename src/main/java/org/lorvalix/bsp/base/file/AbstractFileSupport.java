/*
 * Collects a list of files and hands each one to the subclass's processFiles. The files come from
 * explicit config paths and from a recursive scan of one directory, filtered by include and
 * exclude suffixes, with every path resolved against the web application root through the servlet
 * context. Spring injects the properties and context before calling afterPropertiesSet, which runs
 * init. init is synchronized and loads only once, and it marks the instance initialized only if
 * loadFiles returns. A failure in one file is logged and skipped without stopping the others.
 */
package org.lorvalix.bsp.base.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.WebApplicationContext;

/**
 * 提供一个文件加载的方法,操作根路径的文件 使用者需要在web.xml中配置
 * <listener>
 * 		<listener-class>org.springframework.web.context.ContextLoaderListener</listener-class>
 * </listener>
 */
public abstract class AbstractFileSupport implements InitializingBean,
		ApplicationContextAware {
	private static final Logger log = Logger.getLogger(AbstractFileSupport.class);
	private WebApplicationContext applicationContext = null;

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		// The cast requires a web application context, because loadFiles resolves every path
		// through its servlet context.
		this.applicationContext = (WebApplicationContext) applicationContext;
	}

	// 配置文件
	private String[] configFiles = null;

	public void setConfigFiles(String configFiles) {
		if (configFiles != null) {
			// Entries are separated by semicolons, so "a.xml;b.xml" becomes two paths, each later
			// resolved against the web root.
			this.configFiles = configFiles.split(";");
		}
	}

	// 所在的文件夹，将对这个文件夹下的所有文件进行查找
	private String dir = null;

	public void setDir(String dir) {
		if (dir.startsWith("/")) {
			// A leading slash is dropped, so "/WEB-INF/conf" is stored as "WEB-INF/conf".
			dir = dir.substring(1);
		}
		this.dir = dir;
	}

	// 包括的路径
	private String[] includes = null;

	public void setIncludes(String includes) {
		if (includes != null) {
			this.includes = includes.split(";");
		}
	}

	// 排除的路径
	private String[] excludes = null;

	public void setExcludes(String excludes) {
		if (excludes != null) {
			this.excludes = excludes.split(";");
		}
	}

	// 检查文件是否已被加载
	protected boolean isInitialized = false;

	// 属性设置完成后加载文件
	public void afterPropertiesSet() throws Exception {
		init();
	}

	// 只加载一次，加载失败时保持未初始化状态
	protected synchronized void init() {
		if (isInitialized) {
			return;
		}

		try {
			loadFiles();
			// This is reached only when loadFiles returns, so an error outside the per-file try,
			// such as during path resolution or the scan, leaves the flag false and lets a later
			// init try again.
			isInitialized = true;
		} catch (Throwable e) {
			log.error(e);
		}
	}
	
	//加载文件
	private void loadFiles() {
		// 指定了配置文件，将配置文件加入到文件列表中
		List<String> fileList = new ArrayList<String>();
		if (configFiles != null) {
			for (int i = 0; i < configFiles.length; i++) {
				fileList.add(applicationContext.getServletContext()
						.getRealPath(configFiles[i]));
			}
		}
		// 指定了dir,对这个路径下的所有文件进行扫描
		if (dir != null && !dir.trim().equals("")) {
			scanDir(applicationContext.getServletContext().getRealPath(dir),
					fileList);
		}

		// 对所有的文件进行操作
		Iterator<String> it = fileList.iterator();
		while (it.hasNext()) {
			String path = it.next();
			try {
				processFiles(new File(path));
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * 对dir目录进行递归扫描，扫描出所有符合条件的文件
	 * 
	 * @param dir
	 *            String
	 */
	private void scanDir(String dir, List<String> fileList) {
		File root = new File(dir);

		if (!root.exists()) {
			return;
		}

		if (root.isDirectory()) {
			File[] sub = root.listFiles();
			for (int i = 0; i < sub.length; i++) {
				scanDir(sub[i].getPath(), fileList);
			}
			return;
		}

		boolean valid = true;

		// 判断是否满足包括选项
		if (includes != null && includes.length > 0) {
			valid = false;
			for (int i = 0; i < includes.length; i++) {
				if (matchPath(root.getPath(), includes[i])) {
					valid = true;
					break;
				}
			}
		}
		// 判断是否满足排除项
		if (valid && excludes != null && excludes.length > 0) {
			for (int i = 0; i < excludes.length; i++) {
				if (matchPath(root.getPath(), excludes[i])) {
					valid = false;
					break;
				}
			}
		}
		// 存在则加入到文件列表中
		if (valid) {
			fileList.add(root.getPath());
		}
	}

	// 指定两个路径是否匹配
	private boolean matchPath(String abPath, String path) {
		if (abPath.endsWith("/")) {
			abPath = abPath.substring(0, abPath.length() - 1);
		}
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		// This is a plain suffix test after dropping one trailing slash from each side: ".xml"
		// matches any XML file, and "a.xml" also matches "data.xml" because segment boundaries are
		// not checked.
		return abPath.endsWith(path);
	}

	/**
	 * Called once for each collected path, in list order; an exception here is logged and the
	 * remaining files are still processed.
	 */
	protected abstract void processFiles(File file) throws Exception;

}
