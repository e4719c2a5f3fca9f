/*
 * Watches edits to registered Swing text components and marks misspelled words with translucent
 * red highlights. Each edit goes through activityAt, which records the time, widens a
 * per-component dirty interval, drops the marks that touch the edit, and then starts or wakes one
 * low-priority daemon thread for that component. That thread waits until the component has been
 * quiet for a second and takes the interval through recheck. spellCheck then widens the interval
 * to whole space-bounded words, asks the checker about each word and draws the marks on the event
 * thread. The four Hashtable maps, keyed by component, are the state shared between the event
 * thread and these recheck threads.
 */
package com.renratra.modules.spellchecker;

import com.renratra.adt.Pair;
import com.renratra.adt.Range;
import com.renratra.utils.error.ErrorLogger;

import java.awt.Color;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

public class EvoSpellCheckerThreadManager extends Thread
{
   /**
    * Paints over misspelled words; alpha 128 makes the red half transparent so the text under it
    * stays readable.
    */
   private final static Highlighter.HighlightPainter highlightPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 100, 100, 128));
   /**
    * Milliseconds of quiet, counted from the last recorded activity, that must pass before a
    * component is rechecked.
    */
   private final static int RECHECK_SLEEP_TIME = 1000;
   
   /**
    * Matches one character that is not a Java letter; the next pattern matches a run of them and
    * is used to split text into words.
    */
   private final static String REGEX_CRAP_ONE = "[^\\p{javaLetter}]";
   private final static String REGEX_CRAP_ONE_OR_MORE = "[^\\p{javaLetter}]+";
   
   private final EvoSpellChecker checker;
   /**
    * Time of the last edit for each component; its key set is also the set of registered
    * components that spellCheckNow walks.
    */
   private final Map<JTextComponent, Long> lastActivities = new Hashtable<JTextComponent, Long>();
   /**
    * Smallest and largest offsets edited since the last recheck; recheck removes the entry, so
    * later edits start a new interval.
    */
   private final Map<JTextComponent, Pair<Integer,Integer>> activityIntervals = new Hashtable<JTextComponent, Pair<Integer,Integer>>();
   /**
    * Holds the single recheck thread of each component; entries are never removed, so later edits
    * interrupt the existing thread instead of starting another.
    */
   private final Map<JTextComponent, Thread> pendingRechecks = new Hashtable<JTextComponent, Thread>();
   /**
    * Highlight handles drawn on each component, read back by clearHighLightsAt to find the marks
    * that overlap an edit.
    */
   private final Map<JTextComponent, Vector<EvoHighlighterTag>> highlightTags = new Hashtable<JTextComponent, Vector<EvoHighlighterTag>>();

   protected EvoSpellCheckerThreadManager(EvoSpellChecker checker)
   {
      this.checker = checker;
   }
   
   /**
    * Returns the run of letters around caret, scanning left from caret-1 and right from caret
    * until a non-letter; e.g. in "ab cd" caret 4 gives 3..5. A caret past the text end returns
    * null, and a caret with non-letters on both sides gives an empty range.
    */
   protected Range getWordRange(String text, int caret)
   {
      Range result = null;
      
      if(caret <= text.length())
      {
         int start = caret;
         while(start > 0 && !("" + text.charAt(start - 1)).matches(REGEX_CRAP_ONE))
         {
            start--;
         }
         
         int end = caret;
         final int textLen = text.length();
         while(end < textLen && !("" + text.charAt(end)).matches(REGEX_CRAP_ONE))
         {
            end++;
         }
         
         result = new Range(start, end);
      }
      return result;
   }
   
   /**
    * Returns true only the first time a component is registered; a repeat registration just
    * refreshes its activity time.
    */
   protected boolean registerTextComponent(JTextComponent textComponent)
   {
      return null == this.lastActivities.put(textComponent, System.currentTimeMillis());
   }
   
   protected void spellCheckNow()
   {
      // Runs on the event thread, where the marks and their tags are changed.
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            for(JTextComponent textComponent : lastActivities.keySet())
            {
               // Treats the whole text as freshly inserted, so every existing mark is cleared and
               // the full text is queued for a recheck.
               activityAt(textComponent, 0, textComponent.getText().length(), true);
            }
         }
      });
   }
   
   protected void activityAt(JTextComponent textComponent, int offset, int length, boolean isInsert)
   {
      if(textComponent != null)
      {
         this.lastActivities.put(textComponent, System.currentTimeMillis());
         
         // Get the highlight zone being explored
         Pair<Integer, Integer> activityInterval = this.activityIntervals.get(textComponent);
         final int from = offset;
         // A removal leaves only its offset to recheck, since the deleted characters are gone; an
         // insert covers the new characters.
         final int to = offset + (isInsert? length: 0);
         if(activityInterval == null)
         {
            activityInterval = new Pair<Integer, Integer>(from, to);
         }
         else
         {
            // Merges with the pending edits, e.g. pending 5..8 and a 3-character insert at 2 give
            // 2..8, so one recheck covers both.
            activityInterval = new Pair<Integer, Integer>(Math.min(activityInterval.getLeft(), from), Math.max(activityInterval.getRight(), to));
         }
         this.activityIntervals.put(textComponent, activityInterval);
         
         // Clear the drawn highlights from this location
         clearHighLightsAt(textComponent, from, to);
         
         // Schedule a recheck of this text component by the thread manager
         Thread recheckThread = this.pendingRechecks.get(textComponent);
         // The thread is started once; later edits interrupt it, which either restarts its
         // quiet-period wait or wakes it from idle.
         if(recheckThread == null)
         {
            recheckThread = createRecheckThread(textComponent);
            this.pendingRechecks.put(textComponent, recheckThread);
            recheckThread.start();
         }
         else
         {
            recheckThread.interrupt();
         }
      }
   }
   
   private void recheck(JTextComponent textComponent)
   {
      // Removing the interval before checking lets edits that arrive during the check build a
      // fresh interval for the next pass.
      Pair<Integer, Integer> activityInterval = this.activityIntervals.remove(textComponent);
      
      // Without a pending interval the check runs on 0..0, which spellCheck widens to the word at
      // the start of the text.
      int from = 0, to = 0;
      if(activityInterval != null)
      {
         from = activityInterval.getLeft();
         to = activityInterval.getRight();
      }
      spellCheck(textComponent, from, to);
   }
   
   private Thread createRecheckThread(JTextComponent textComponent)
   {
      Thread result = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            // True while waiting for the quiet period to end; false while idle until the next
            // interrupt.
            boolean running = true;
            // Loops forever; an interrupt during the quiet-period sleep lands in the outer catch,
            // and the loop just recomputes the remaining wait.
            while(true)
            {
               try
               {
                  if(running)
                  {
                     Long lastActivity = lastActivities.get(textComponent);
                     long now = System.currentTimeMillis();
                     if(lastActivity != null)
                     {
                        // Sleeps only the rest of the quiet period, e.g. activity 300 ms ago gives
                        // a 700 ms sleep, then rereads the time because a newer edit may have
                        // moved it.
                        if((lastActivity + RECHECK_SLEEP_TIME) > now)
                        {
                           Thread.sleep((RECHECK_SLEEP_TIME - (now - lastActivity)));
                        }
                        else
                        {
                           recheck(textComponent);
                           running = false;
                        }
                     }
                     else
                     {
                        running = false;
                     }
                  }
                  else
                  {
                     try
                     {
                        // Idle wait; an interrupt from activityAt ends it and resumes the
                        // quiet-period countdown.
                        Thread.sleep(1000000);
                     }
                     catch(InterruptedException e)
                     {
                        running = true;
                     }
                  }
               }
               catch(InterruptedException e)
               {
               }
            }
         }
      });
      result.setName("Spellcheck thread attached to textComponent: " + textComponent.getName());
      // Daemon status keeps these endless threads from holding the JVM open at exit.
      result.setDaemon(true);
      result.setPriority(MIN_PRIORITY);
      
      return result;

   }
   
   /**
    * Runs on a recheck thread. In "hello world" with start and end 7, it widens the range to
    * 5..11, strips the leading non-letters (" world" becomes "world", spacesBefore 1) and marks
    * each rejected word at start + spacesBefore + its position, here 6.
    */
   private void spellCheck(JTextComponent textComponent, int start, int end)
   {
      String text = textComponent.getText();
      final int textLen = text.length();
      // The offsets were recorded against older text that later edits may have shortened, so both
      // are clamped to its current length.
      start = Math.min(start, textLen);
      end = Math.min(end, textLen);
      // Steps back one character if the start is in the middle of a word
      start = start - (start > 0 && text.charAt(start - 1) != ' '? 1 : 0);
      // Backtrack on the text until achiving a word begining
      while(start > 0 && start < textLen && text.charAt(start) != ' ')
      {
         start--;
      }
      // Forthwards on the text until achiving a word ending
      while(end < textLen && text.charAt(end) != ' ')
      {
         end++;
      }
      
      if(start < end)
      {
         int spacesBefore = 0;
         text = text.substring(start, end);
         for(int i = 0; i < text.length() && text.substring(i, i+1).matches(REGEX_CRAP_ONE); i++)
         {
            spacesBefore++;
         }
         text = text.substring(spacesBefore);

         // Stripping the leading non-letters first keeps split from giving an empty first word, so
         // the words come back in order with none empty.
         String[] wordsArray = text.split(REGEX_CRAP_ONE_OR_MORE);
         if(wordsArray != null && wordsArray.length > 0)
         {
            LinkedList<String> words = new LinkedList<String>(Arrays.asList(wordsArray));
            String textLeft = text;
            int cursorPos = 0, increment = 0;
            // cursorPos is the current word's offset within text: for "foo bar", indexOf("bar", 3)
            // gives 4 after "foo", and textLeft is cut by that amount so the next search starts at
            // the word just reached.
            while(!words.isEmpty() && (textLeft = textLeft.substring(increment)).length() > 0)
            {
               String word = words.removeFirst();
               if(!checker.isWordCorrect(word))
               {
                  int from = start+spacesBefore+cursorPos;
                  highlightComponent(textComponent, from, from + word.length());
               }
               
               String nextWord = words.peekFirst();
               if(nextWord != null)
               {
                  // Searching past the current word's length keeps a next word that also occurs
                  // inside the current word from matching too early.
                  increment = textLeft.indexOf(nextWord, word.length());
                  cursorPos += increment; 
               }
            }
         }
      }
   }
   
   /**
    * Called from a recheck thread; it blocks until the event thread has drawn the mark, so marks
    * appear in word order.
    */
   private void highlightComponent(final JTextComponent textComponent, final int start, final int end)
   {
      try
      {
         SwingUtilities.invokeAndWait(new Runnable()
         {
            @Override
            public void run()
            {
               try
               {
                  // Clamps again on the event thread, because the text may have shrunk since the
                  // recheck thread read it.
                  final int l = textComponent.getText().length();
                  // Failsafing the limits of the component's text
                  int from = Math.min(l, start);
                  int to = Math.min(l, end);
                  if(to > from)
                  {
                     // A word rechecked with its mark still drawn gets one mark, not two.
                     clearHighLightsAt(textComponent, from, to);
                     Object tag = textComponent.getHighlighter().addHighlight(from, to, highlightPainter);
                     addTag(textComponent, new EvoHighlighterTag(tag, from, to));
                  }
               }
               catch (Exception e)
               {
                  ErrorLogger.logException(e);
               }
            }
         });
      }
      catch(InterruptedException e)
      {
         // An edit made during the wait interrupted it; the interrupt is kept so the recheck loop
         // wakes for that edit.
         Thread.currentThread().interrupt();
      }
      catch(Exception e)
      {
         ErrorLogger.logException(e);
      }
   }
   
   /**
    * Empties each component's tag list and removes all highlights from its highlighter, including
    * any not drawn by this class.
    */
   protected void clearAllHighlights()
   {
      for(JTextComponent textComponent : this.highlightTags.keySet())
      {
         List<EvoHighlighterTag> tags = this.highlightTags.get(textComponent);
         if(tags != null)
         {
            textComponent.getHighlighter().removeAllHighlights();
            tags.clear();
         }
      }
   }
   
   /**
    * Drops every tracked mark that overlaps or touches from..to; a mark on 4..9 is removed by an
    * edit at 4, at 9 or anywhere between.
    */
   private void clearHighLightsAt(JTextComponent textComponent, int from, int to)
   {
      Vector<EvoHighlighterTag> tags = this.highlightTags.get(textComponent);
      if(tags != null)
      {
         int hlFrom, hlTo;
         List<EvoHighlighterTag> toDelete = new LinkedList<EvoHighlighterTag>();
         for(EvoHighlighterTag tag : tags)
         {
            // The highlight's own offsets, which move with the text, unlike those stored in the tag.
            hlFrom = ((Highlighter.Highlight) tag.getTag()).getStartOffset();
            hlTo = ((Highlighter.Highlight) tag.getTag()).getEndOffset();
            if((hlFrom <= from && to <= hlTo) || (hlFrom <= from && from <= hlTo) || (hlFrom <= to && to < hlTo) || (from <= hlFrom && hlTo <= to))
            {
               toDelete.add(tag); 
            }
         }
         // Marks are collected first and removed afterwards, because removing from the Vector
         // inside its for-each loop would throw ConcurrentModificationException.
         if(!toDelete.isEmpty())
         {
            tags.trimToSize();
            for(EvoHighlighterTag tag : toDelete)
            {
               clearHighlight(textComponent, tag);
               tags.remove(tag);
            }
         }
      }
   }
   
   private void clearHighlight(JTextComponent textComponent, EvoHighlighterTag tag)
   {
      textComponent.getHighlighter().removeHighlight(tag.getTag());
   }

   /**
    * Creates the component's tag list when its first mark is added.
    */
   private void addTag(JTextComponent textComponent, EvoHighlighterTag tag)
   {
      Vector<EvoHighlighterTag> tags = this.highlightTags.get(textComponent);
      if(tags == null)
      {
         tags = new Vector<EvoHighlighterTag>();
         this.highlightTags.put(textComponent, tags);
      }
      tags.add(tag);
   }
}
