package com.renratra.utils.strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between text and its ASCII form, in which each non-ASCII character is written as a
 * Java style escape: a backslash, "u" and four hexadecimal digits.
 */
public class UnicodeChecker
{
   /**
    * Exactly four hex digits of either case follow the backslash and "u".
    */
   private final static Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

   public static String parseToUnicode(String text)
   {
      StringBuilder result = new StringBuilder();
      for(char c : text.toCharArray())
      {
         // Only code units from 128 up are escaped, e.g. é (233) becomes backslash, "u", "00e9".
         // Each half of a surrogate pair gets its own escape.
         if(c < 128)
         {
            result.append(c);
         }
         else
         {
            result.append(String.format("\\u%04x", (int) c));
         }
      }
      return result.toString();
   }

   public static String parseFromUnicode(String text)
   {
      StringBuffer result = new StringBuffer();
      Matcher matcher = ESCAPE.matcher(text);
      while(matcher.find())
      {
         // Each escape gives one char, so a pair's two escapes rebuild the pair.
         char c = (char) Integer.parseInt(matcher.group(1), 16);
         // Quoting keeps a decoded backslash or dollar from being read as a group reference.
         matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(c)));
      }
      matcher.appendTail(result);
      return result.toString();
   }
}
