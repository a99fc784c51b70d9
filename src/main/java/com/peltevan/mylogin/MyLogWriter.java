/*
 * Prints each pjsua2 log entry's message to standard output, one line each.
 */
package com.peltevan.mylogin;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

class MyLogWriter extends LogWriter
{
    @Override
        public void write(LogEntry entry) 
        {
            System.out.println(entry.getMsg());
        }
}
