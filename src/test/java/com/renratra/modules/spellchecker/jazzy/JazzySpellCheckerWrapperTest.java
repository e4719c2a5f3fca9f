/*
 * Loads each bundled dictionary into a fresh JazzySpellCheckerWrapper. Each must accept a plain
 * word and a second, usually accented, word and reject a made-up one. It must also offer the
 * second word among five suggestions for a near miss, and have a flag icon.
 */
package com.renratra.modules.spellchecker.jazzy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renratra.modules.spellchecker.EvoSpellChecker.Dictionary;

import org.junit.Test;

public class JazzySpellCheckerWrapperTest
{
   private void assertLoads(Dictionary dictionary, String word, String accented, String nearMiss)
   {
      JazzySpellCheckerWrapper wrapper = new JazzySpellCheckerWrapper();
      wrapper.setDictionary(dictionary);
      assertTrue(dictionary + ": " + word, wrapper.isWordCorrect(word));
      assertTrue(dictionary + ": " + accented, wrapper.isWordCorrect(accented));
      assertFalse(dictionary + ": made up", wrapper.isWordCorrect("zzxqj"));
      assertTrue(dictionary + ": " + nearMiss, wrapper.getSuggestions(nearMiss, 5).contains(accented));
      assertNotNull(dictionary + ": flag", dictionary.getIcon());
   }

   @Test
   public void eachBundledDictionaryLoadsWithItsFlag()
   {
      // Each near miss drops an accent or swaps or loses letters of the second word.
      assertLoads(Dictionary.PT_PT, "casa", "não", "nao");
      assertLoads(Dictionary.EN, "world", "house", "hosue");
      assertLoads(Dictionary.ES, "casa", "corazón", "corazon");
      assertLoads(Dictionary.FR, "maison", "école", "ecole");
      assertLoads(Dictionary.DE, "haus", "straße", "strase");
   }
}
