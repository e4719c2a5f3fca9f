/*
 * Checks Tools.convertToASCII. Converting a name writes its contents to that name plus "_out",
 * escaping each non-ASCII letter as a backslash, "u" and four hex digits, which parseFromUnicode
 * turns back. When a missing name comes first, a NullPointerException is printed and no output is
 * written for either name.
 */
package com.renratra.modules.spellchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renratra.utils.strings.UnicodeChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ToolsTest
{
   @Test
   public void convertToASCIIEscapesNonASCIILettersAndStopsAtAMissingResource() throws Exception
   {
      File out = new File("palavras.txt_out");
      PrintStream err = System.err;
      try
      {
         new Tools().convertToASCII(new String[] { "palavras.txt" });
         String converted = new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII);
         assertEquals("n\\u00e3o\ncora\\u00e7\\u00e3o\ncasa\n", converted);
         assertEquals("não\ncoração\ncasa\n", UnicodeChecker.parseFromUnicode(converted));

         out.delete();
         ByteArrayOutputStream printed = new ByteArrayOutputStream();
         // Standard error is captured to read the printed exception. The finally restores it and
         // removes any output.
         System.setErr(new PrintStream(printed));
         new Tools().convertToASCII(new String[] { "missing.txt", "palavras.txt" });
         assertTrue(printed.toString().contains("NullPointerException"));
         assertFalse(new File("missing.txt_out").exists() || out.exists());
      }
      finally
      {
         System.setErr(err);
         out.delete();
      }
   }
}
