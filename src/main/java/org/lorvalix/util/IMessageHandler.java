package org.lorvalix.util;

/**
 * Marker type with no methods, like IErrorHandler.
 */
public interface IMessageHandler {
}
