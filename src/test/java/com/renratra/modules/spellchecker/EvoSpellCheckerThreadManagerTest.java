/*
 * Tests EvoSpellCheckerThreadManager both directly and through a checker. It covers how the
 * manager finds the word around a caret and where a mark lands for a word that also occurs inside
 * a longer one. It also checks that an edit made while a check waits to mark on the event thread
 * still gets checked.
 */
package com.renratra.modules.spellchecker;

import static com.renratra.modules.spellchecker.SwingTestHelper.attach;
import static com.renratra.modules.spellchecker.SwingTestHelper.marks;
import static com.renratra.modules.spellchecker.SwingTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renratra.adt.Range;

import java.util.concurrent.CountDownLatch;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class EvoSpellCheckerThreadManagerTest
{
   private static String span(Range range)
   {
      return range.getStart() + "," + range.getEnd();
   }

   @Test
   public void wordRangeIsTheLetterRunAroundTheCaret()
   {
      EvoSpellCheckerThreadManager manager = new EvoSpellCheckerThreadManager(null);
      String text = "uma casa, ,sim";
      // In "uma casa, ,sim" a caret inside "casa" or at either edge gives 4 to 8, with the end
      // excluded. A caret at 10, between a space and a comma, gives the empty range 10 to 10. A
      // caret past the length of 14 gives null.
      assertEquals("4,8", span(manager.getWordRange(text, 6)));
      assertEquals("4,8", span(manager.getWordRange(text, 4)));
      assertEquals("4,8", span(manager.getWordRange(text, 8)));
      assertEquals("11,14", span(manager.getWordRange(text, 14)));
      assertEquals("10,10", span(manager.getWordRange(text, 10)));
      assertNull(manager.getWordRange(text, 15));
   }

   @Test
   public void marksStartAfterLeadingPunctuationAndPastALongerWordHoldingTheWord() throws Exception
   {
      JTextArea area = attach(new EvoSpellChecker(EvoSpellChecker.Dictionary.PT_PT), new JTextArea("...coiso, casa sa"));
      // "sa" also occurs inside "casa" at 12, and the mark at 15 shows the search moves past that
      // occurrence. The leading dots stay outside coiso's mark at 3 to 8.
      waitFor("coiso and sa marked", () -> marks(area).equals("[3,8][15,17]"));
   }

   @Test
   public void anEditMadeWhileAMarkWaitsForTheEventThreadIsCheckedToo() throws Exception
   {
      JTextArea area = new JTextArea("coiso");
      // The name lets the test find the check thread, whose name ends with ": held".
      area.setName("held");
      attach(new EvoSpellChecker(EvoSpellChecker.Dictionary.PT_PT), area);
      waitFor("coiso marked", () -> marks(area).equals("[0,5]"));
      CountDownLatch release = new CountDownLatch(1);
      // Blocks the event thread until released, so a mark that a check wants to draw has to wait.
      SwingUtilities.invokeLater(() ->
      {
         try
         {
            release.await();
         }
         catch(InterruptedException e)
         {
         }
      });
      try
      {
         area.append(" xpto");
         waitFor("the check waiting to mark", () -> Thread.getAllStackTraces().keySet().stream()
               .anyMatch(thread -> thread.getName().endsWith(": held") && thread.getState() == Thread.State.WAITING));
         // The second edit is made while that thread waits. The finally releases the event thread
         // even if the wait fails.
         area.append(" zzzz");
      }
      finally
      {
         release.countDown();
      }
      // Marks on all three words of "coiso xpto zzzz" show that the edit made during the wait was
      // checked.
      waitFor("zzzz marked", () -> marks(area).equals("[0,5][6,10][11,15]"));
   }
}
