/*
 * Sends a given string to this class's log4j logger at debug level.
 */
package org.lorvalix.util;

import org.apache.log4j.Logger;

public class InterfaceTool {
	private static final Logger log = Logger.getLogger(InterfaceTool.class);
	
	public static void writeToLog(String parms){
		log.debug(parms);
	}

}
