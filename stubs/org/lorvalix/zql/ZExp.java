/* Stand-in for the maker's org.lorvalix.zql library, written from this project's calls; the parsing is handed on to JSqlParser. */
package org.lorvalix.zql;

/**
 * SQL表达式，toString()为可再执行的SQL文本
 */
public interface ZExp {
}
