package org.lorvalix.util.domain;

/**
 * Abstract with no members, so it only gives JDBC DAOs a common supertype.
 */
public abstract class BaseJdbcDao {
}
