package org.lorvalix.util;

/**
 * Marker type with no methods; implementing it adds no behaviour.
 */
public interface IErrorHandler {
}
