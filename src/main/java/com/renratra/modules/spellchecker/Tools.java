/*
 * Holds two hand-run utilities. One rewrites classpath text resources line by line through
 * UnicodeChecker.parseToUnicode into new files. The other is a main method that opens a small
 * window with a text area spell-checked against two dictionaries.
 */
package com.renratra.modules.spellchecker;

import com.renratra.utils.strings.UnicodeChecker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class Tools
{
   /**
    * For each resource name, writes the converted copy to a file with that name plus "_out",
    * relative to the working directory; any failure prints its stack trace and skips the remaining
    * resources.
    */
   public void convertToASCII(String[] resources)
   {
      try
      {
         for(String file : resources)
         {
            InputStream is = getClass().getClassLoader().getResourceAsStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            BufferedWriter bw = new BufferedWriter(new FileWriter(file + "_out"));
            String line = null;
            System.out.println(file + "...");
            while((line = br.readLine()) != null)
            {
               bw.write(UnicodeChecker.parseToUnicode(line));
               bw.newLine();
            }
            System.out.println("...done");
            bw.close();
            br.close();
            is.close();
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Opens a 250 by 250 window whose closing exits the JVM, holding a word-wrapping text area, and
    * attaches spell checking with the PT_PT and EN dictionaries so typing can be tried by hand.
    */
   public static void main(String[] args)
   {
      try
      {   
         JTextArea ta = new JTextArea("coiso");
         ta.setSize(200, 200);
         ta.setWrapStyleWord(true);
         ta.setLineWrap(true);
         JFrame f = new JFrame();
         f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
         f.getContentPane().add(ta);
         f.setSize(250, 250);
         f.setLocationRelativeTo(null);
         f.setVisible(true);
         EvoSpellChecker esc = new EvoSpellChecker(EvoSpellChecker.Dictionary.PT_PT, EvoSpellChecker.Dictionary.EN);
         esc.attachSpellCheckToComponent(ta);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }
}
