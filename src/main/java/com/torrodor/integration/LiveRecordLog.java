package com.torrodor.integration;

/**
 * Log tag of the live recording callbacks in Main (Logger.debug(LiveRecordLog.class, ...)).
 */
class LiveRecordLog {
}
