package com.renratra.utils.error;

/**
 * Reports failures that the callers handle by logging and going on.
 */
public class ErrorLogger
{
   /**
    * Writes the exception and its stack trace to standard error.
    */
   public static void logException(Exception e)
   {
      // Nothing is rethrown, so the caller keeps going after the report.
      e.printStackTrace();
   }
}
