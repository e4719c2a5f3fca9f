/*
 * Declares the calls a spell-check engine wrapper offers: dictionary loading, user dictionaries,
 * added words, word checks and suggestions.
 */
package com.renratra.modules.spellchecker;

import java.io.File;
import java.util.List;

public interface SpellCheckerWrapperInterface
{
   void setDictionary(EvoSpellChecker.Dictionary dictionary);
   
   void setUserDictionary(File file);
   
   void addWord(String word);
   
   boolean isWordCorrect(String word);
   
   List<String> getSuggestions(String word, int depthLevel);
}
