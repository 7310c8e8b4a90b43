/* Stand-in for the maker's org.lorvalix.waf library, written from this project's calls. */
package org.lorvalix.waf;

/**
 * 启动web应用的Spring容器（contextConfigLocation），ComponentFactory从中取bean
 */
public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener {
}
