/*
 * Empty implementation of LogWriter, held by Logger as its static writer.
 */
package com.galnovio.wonderfie.log;

public class DefaultLogWriter implements LogWriter {

}
