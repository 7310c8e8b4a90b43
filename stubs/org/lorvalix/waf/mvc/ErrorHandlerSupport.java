/* Stand-in for the maker's org.lorvalix.waf library, written from this project's calls. */
package org.lorvalix.waf.mvc;

import org.lorvalix.util.IErrorHandler;

public class ErrorHandlerSupport implements IErrorHandler {
}
