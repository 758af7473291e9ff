/*
 * Wraps a java.util.logging logger so each message is written with a settable prefix and the
 * threshold can be set by level name.
 */
package com.velsalin.justtop.utilities;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TransactionLogger
{

    /**
     * Loggers with the same name are shared, so setLevel on one instance changes every instance.
     */
    Logger logger = Logger.getLogger (TransactionLogger.class.getName ());
    private String prefix = "";


    public void log (Level level, String message)
    {
        logger.log (level, prefix + message);
    }

    public void setLevel (String level)
    {
        // Matching ignores case. Any other name, such as "FINE", turns logging off, and null
        // throws.
        if (level.equalsIgnoreCase ("INFO"))
            logger.setLevel (Level.INFO);

        else if (level.equalsIgnoreCase ("WARNING"))
            logger.setLevel (Level.WARNING);

        else if (level.equalsIgnoreCase ("SEVERE"))
            logger.setLevel (Level.SEVERE);

        else
            logger.setLevel (Level.OFF);
    }


    public void setPrefix (String prefix)
    {
        this.prefix = prefix;
    }


}
