/*
 * Interface declaring no methods, implemented by DefaultLogWriter.
 */
package com.galnovio.wonderfie.log;

public interface LogWriter {

}
