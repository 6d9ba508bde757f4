/*
 * Runnable base type with no members; subclasses supply run themselves.
 */
package com.torrodor.camare;

abstract class NoOpTask implements Runnable {
}
