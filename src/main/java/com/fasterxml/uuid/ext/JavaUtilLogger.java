package com.fasterxml.uuid.ext;

/**
 * Simple implementation of disablable logger, which actually
 * uses Java java.util.logging package to do actual logging.
 */
public class JavaUtilLogger
    extends com.fasterxml.uuid.Logger
{
    private java.util.logging.Logger mPeer = java.util.logging.Logger.getLogger(JavaUtilLogger.class.getName());

    /*
   ////////////////////////////////////////////////////////////
   // Actual logging methods
   ////////////////////////////////////////////////////////////
   */

    @Override
    protected void doLogWarning(String msg) {
        if (_logLevel <= LOG_WARNING_AND_ABOVE) { // warning level
            mPeer.warning(msg);
        }
    }

    @Override
    protected void doLogError(String msg) {
        if (_logLevel <= LOG_ERROR_AND_ABOVE) { // error level
            mPeer.severe(msg);
        }
    }    
}
