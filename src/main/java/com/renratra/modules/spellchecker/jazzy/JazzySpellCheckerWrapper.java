/*
 * Adapts the Jazzy spell-check engine to SpellCheckerWrapperInterface. setDictionary reads a
 * bundled dictionary resource into a string, passes it through UnicodeChecker.parseFromUnicode and
 * builds a fresh SpellChecker on it. Every other method works on that checker, so setDictionary
 * must succeed first.
 */
package com.renratra.modules.spellchecker.jazzy;

import com.renratra.modules.spellchecker.EvoSpellChecker;
import com.renratra.modules.spellchecker.SpellCheckerWrapperInterface;
import com.renratra.utils.error.ErrorLogger;
import com.renratra.utils.strings.UnicodeChecker;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

public class JazzySpellCheckerWrapper implements SpellCheckerWrapperInterface
{
   private final static int READ_BUFFER_SIZE = 8192;
   private SpellChecker checker = null;

   @Override
   public void setDictionary(EvoSpellChecker.Dictionary dictionary)
   {
      if(dictionary != null)
      {
         try
         {
            // Reads the whole resource in 8192-byte chunks, each decoded with the platform default
            // charset, until read returns -1.
            InputStream is = getClass().getClassLoader().getResourceAsStream(dictionary.getFile());
            StringBuilder sb = new StringBuilder();
            byte[] bytes = new byte[READ_BUFFER_SIZE];
            int read = 0;
            while((read = is.read(bytes)) > 0)
            {
               sb.append(new String(bytes, 0, read));
            }
            is.close();
            SpellDictionary dic = new SpellDictionaryHashMap(new StringReader(UnicodeChecker.parseFromUnicode(sb.toString())));
            // A new checker replaces any earlier one, so user dictionaries and words added to the
            // old checker are no longer consulted.
            this.checker = new SpellChecker();
            this.checker.addDictionary(dic);
         }
         catch (Exception e)
         {
            ErrorLogger.logException(e);
         }
      }
   }

   @Override
   public boolean isWordCorrect(String word)
   {
      return this.checker.isCorrect(word);
   }

   @Override
   public List<String> getSuggestions(String word, int depthLevel)
   {
      List<String> result = new LinkedList<String>();
      // Jazzy returns a raw list of Word objects; only their text is kept, in the order given, and
      // depthLevel is passed to Jazzy unchanged.
      for(Word resultWord : (List<Word>) this.checker.getSuggestions(word, depthLevel))
      {
         result.add(resultWord.getWord());
      }
      return result;
   }

   @Override
   public void setUserDictionary(File file)
   {
      if(file != null)
      {
         try
         {
            // Reads the user dictionary as UTF-8 and closes the stream once the dictionary has
            // been built from it; if setDictionary has not run yet, checker is null and the
            // resulting exception is logged.
            InputStream is = new FileInputStream(file);
            SpellDictionary dic = new SpellDictionaryHashMap(new InputStreamReader(is, Charset.forName("UTF-8")));
            is.close();
            this.checker.addDictionary(dic);
         }
         catch (Exception e)
         {
            ErrorLogger.logException(e);
         }
      }
   }
   
   @Override
   public void addWord(String word)
   {
      this.checker.addToDictionary(word);
   }
}
