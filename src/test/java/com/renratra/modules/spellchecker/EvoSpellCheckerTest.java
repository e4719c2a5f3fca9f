/*
 * Exercises EvoSpellChecker end to end through shown Swing components: each test attaches a
 * checker to a text component in a visible frame, waits for the highlights it draws, and opens the
 * popup with a simulated popup-trigger press to read or click its items. Marks are compared as
 * "[start,end]" strings in drawing order, and popups are compared as lists of item texts with "-"
 * for separators. Marking finishes asynchronously, so mark checks poll with waitFor. The one
 * exception is switching off, which is expected to clear the marks at once.
 */
package com.renratra.modules.spellchecker;

import static com.renratra.modules.spellchecker.SwingTestHelper.attach;
import static com.renratra.modules.spellchecker.SwingTestHelper.click;
import static com.renratra.modules.spellchecker.SwingTestHelper.item;
import static com.renratra.modules.spellchecker.SwingTestHelper.marks;
import static com.renratra.modules.spellchecker.SwingTestHelper.onEdt;
import static com.renratra.modules.spellchecker.SwingTestHelper.popup;
import static com.renratra.modules.spellchecker.SwingTestHelper.showInFrame;
import static com.renratra.modules.spellchecker.SwingTestHelper.texts;
import static com.renratra.modules.spellchecker.SwingTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renratra.modules.spellchecker.EvoSpellChecker.Dictionary;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.junit.Test;

public class EvoSpellCheckerTest
{
   /**
    * The Portuguese edit items and separator that head every popup whose full contents are
    * asserted here, ahead of the spelling items.
    */
   private final static List<String> EDIT_ITEMS = Arrays.asList("Desfazer", "Cortar", "Copiar", "Colar", "-");

   /**
    * Builds an expected popup: the edit items followed by the given texts in order.
    */
   private static List<String> withEditItems(String... items)
   {
      List<String> result = new ArrayList<String>(EDIT_ITEMS);
      result.addAll(Arrays.asList(items));
      return result;
   }

   @Test
   public void startOpensTheWindowAndMarksCoiso() throws Exception
   {
      // Starts the standalone tool, then finds its window as the visible JFrame that exits on
      // close and takes its content pane's first component as the text area.
      Tools.main(new String[0]);
      JTextArea area = onEdt(() ->
      {
         for(Frame frame : Frame.getFrames())
         {
            if(frame.isVisible() && frame instanceof JFrame
                  && ((JFrame) frame).getDefaultCloseOperation() == WindowConstants.EXIT_ON_CLOSE)
            {
               return (JTextArea) ((JFrame) frame).getContentPane().getComponent(0);
            }
         }
         return null;
      });
      assertNotNull(area);
      // The tool's text begins with the unknown word at 0 to 5, and its language submenu lists
      // English, which item finds by searching submenus too.
      waitFor("coiso marked", () -> marks(area).equals("[0,5]"));
      assertNotNull(item(popup(area, 1), "Inglês"));
   }

   @Test
   public void marksMisspelledWordsAndClearsTheMarkOfAnEditedWord() throws Exception
   {
      EvoSpellChecker checker = new EvoSpellChecker(Dictionary.PT_PT);
      JTextArea area = attach(checker, new JTextArea("casa coiso"));
      waitFor("coiso marked", () -> marks(area).equals("[5,10]"));
      // One checker serves several components, and a component attached after the dictionary has
      // loaded is checked as well.
      JTextArea attachedAfterLoading = attach(checker, new JTextArea("xpto"));
      waitFor("xpto marked", () -> marks(attachedAfterLoading).equals("[0,4]"));
      onEdt(() ->
      {
         area.append(" xpto");
         return null;
      });
      // Appending " xpto" gives "casa coiso xpto", so the new word is marked at 11 to 15, after
      // the older mark.
      waitFor("typed xpto marked", () -> marks(area).equals("[5,10][11,15]"));
      onEdt(() ->
      {
         // Turning the last letter of "coiso" into "a" makes "coisa", which drops its mark and
         // keeps the one on xpto.
         area.replaceRange("a", 9, 10);
         return null;
      });
      waitFor("coisa unmarked", () -> marks(area).equals("[11,15]"));
      // Typing before a mark moves it, so an edit at its old place must leave the moved mark alone.
      onEdt(() ->
      {
         // Inserting "coiso " shifts xpto from 11 to 17, and position 15 now falls inside "coisa",
         // a correct word. So the only new mark is the inserted coiso at 0 to 5, drawn after the
         // kept xpto mark.
         area.insert("coiso ", 0);
         area.replaceRange("a", 15, 16);
         return null;
      });
      waitFor("moved xpto still marked", () -> marks(area).equals("[17,21][0,5]"));
   }

   @Test
   public void popupSuggestionsReplaceTheWord() throws Exception
   {
      JTextArea area = attach(new EvoSpellChecker(Dictionary.PT_PT), new JTextArea("uma csaa zzzzqqqxx"));
      // "csaa" spans 4 to 8 and "zzzzqqqxx" spans 9 to 18.
      waitFor("both marked", () -> marks(area).equals("[4,8][9,18]"));

      // Offset 5 is inside "csaa", so the menu offers to add it, then its suggestion, then the
      // switch and language items.
      JPopupMenu menu = popup(area, 5);
      assertEquals(withEditItems("Adicionar 'csaa' ao dicionário", "casa", "-", "Desactivar corrector",
            "Língua (Português)"), texts(menu));
      // Clicking a suggestion replaces the whole word in the text.
      click(menu, "casa");
      assertEquals("uma casa zzzzqqqxx", area.getText());

      // A word with no suggestions gets a placeholder item instead. Offset 1 in the correct word
      // "uma" leaves out both the add item and the suggestions.
      assertEquals(withEditItems("Adicionar 'zzzzqqqxx' ao dicionário", "(nenhuma sugestão disponível)", "-",
            "Desactivar corrector", "Língua (Português)"), texts(popup(area, 10)));
      assertEquals(withEditItems("Desactivar corrector", "Língua (Português)"), texts(popup(area, 1)));

      // "ae" has 14 suggestions in en.dic; the popup keeps the first 10.
      JTextArea english = attach(new EvoSpellChecker(Dictionary.EN), new JTextArea("ae"));
      waitFor("ae marked", () -> marks(english).equals("[0,2]"));
      List<String> texts = texts(popup(english, 1));
      // The suggestions are the items between the add item and the next separator.
      int first = texts.indexOf("Adicionar 'ae' ao dicionário") + 1;
      assertEquals(10, texts.subList(first, texts.size()).indexOf("-"));
   }

   @Test
   public void addedWordIsAcceptedSavedAndLoadedByANewChecker() throws Exception
   {
      // Added words are written to this file under the user's home. Deleting it first makes the
      // file hold only this test's word.
      File local = new File(System.getProperty("user.home"), ".renratra/evospellchecker/local.dic");
      local.delete();
      JTextArea area = attach(new EvoSpellChecker(Dictionary.PT_PT), new JTextArea("flurbo"));
      waitFor("flurbo marked", () -> marks(area).equals("[0,6]"));
      click(popup(area, 1), "Adicionar 'flurbo' ao dicionário");
      waitFor("flurbo unmarked", () -> marks(area).isEmpty());
      // Adding the word removes its mark and leaves the file with that word alone on one line.
      assertEquals(Arrays.asList("flurbo"), Files.readAllLines(local.toPath()));

      // A fresh checker reads the saved word, so only "coiso" at 7 to 12 is marked, and the first
      // area stays unmarked.
      JTextArea other = attach(new EvoSpellChecker(Dictionary.PT_PT), new JTextArea("flurbo coiso"));
      waitFor("only coiso marked", () -> marks(other).equals("[7,12]"));
      assertEquals("", marks(area));
   }

   @Test
   public void editItemsFollowTheSelectionAndEditability() throws Exception
   {
      JTextArea area = attach(new EvoSpellChecker(Dictionary.PT_PT), new JTextArea("uma casa"));
      area.select(4, 8);
      JPopupMenu menu = popup(area, 5);
      // With "casa" selected, cut and copy are enabled, and cut removes the selection.
      assertTrue(item(menu, "Cortar").isEnabled() && item(menu, "Copiar").isEnabled());
      click(menu, "Cortar");
      assertEquals("uma ", area.getText());

      menu = popup(area, 4);
      // After the cut there is no selection at offset 4, so cut and copy are disabled. Paste puts
      // the cut text back from the clipboard, and undo removes it again.
      assertFalse(item(menu, "Cortar").isEnabled() || item(menu, "Copiar").isEnabled());
      click(menu, "Colar");
      assertEquals("uma casa", area.getText());
      click(popup(area, 4), "Desfazer");
      assertEquals("uma ", area.getText());

      // In a read-only area, only copy stays enabled for the selection "uma".
      area.setEditable(false);
      area.select(0, 3);
      menu = popup(area, 1);
      assertFalse(item(menu, "Cortar").isEnabled() || item(menu, "Colar").isEnabled()
            || item(menu, "Desfazer").isEnabled());
      assertTrue(item(menu, "Copiar").isEnabled());
   }

   @Test
   public void switchingOffClearsTheMarksAndOnBringsThemBack() throws Exception
   {
      JTextArea area = attach(new EvoSpellChecker(Dictionary.PT_PT), new JTextArea("uma coiso"));
      waitFor("coiso marked", () -> marks(area).equals("[4,9]"));
      click(popup(area, 5), "Desactivar corrector");
      // Switching off clears the marks at once, with no wait. The menu then offers switching on in
      // place of the spelling items.
      assertEquals("", marks(area));

      JPopupMenu menu = popup(area, 5);
      assertEquals(withEditItems("Activar corrector", "Língua (Português)"), texts(menu));
      click(menu, "Activar corrector");
      waitFor("coiso marked again", () -> marks(area).equals("[4,9]"));
   }

   @Test
   public void languageSubmenuSwitchesTheDictionary() throws Exception
   {
      EvoSpellChecker checker = new EvoSpellChecker(Dictionary.PT_PT, Dictionary.EN);
      JTextArea area = attach(checker, new JTextArea("casa house"));
      // With Portuguese first in the list, "house" at 5 to 10 is the unknown word.
      waitFor("house marked", () -> marks(area).equals("[5,10]"));
      JPopupMenu menu = popup(area, 1);
      // The current language is disabled in the submenu and the other is enabled. Choosing English
      // re-checks the text, so the mark moves to "casa" at 0 to 4.
      assertFalse(item(menu, "Português").isEnabled());
      assertTrue(item(menu, "Inglês").isEnabled());
      click(menu, "Inglês");
      waitFor("casa marked in English", () -> checker.getDictionary() == Dictionary.EN
            && marks(area).equals("[0,4]"));

      JTextArea single = attach(new EvoSpellChecker(Dictionary.PT_PT), new JTextArea("coiso"));
      waitFor("coiso marked", () -> marks(single).equals("[0,5]"));
      // A checker with a single dictionary shows a placeholder item where other languages would
      // be.
      assertNotNull(item(popup(single, 1), "(não existem outros dicionários instalados)"));
   }

   @Test
   public void popupShowsTheLoadingItemWhileNoDictionaryIsLoaded() throws Exception
   {
      JTextArea area = attach(new EvoSpellChecker(), new JTextArea("coiso"));
      // The popup is read right after attaching a checker built with no dictionaries named. It
      // holds only the edit items and a loading item naming Portuguese.
      assertEquals(withEditItems("...a carregar dicionário 'Português'"), texts(popup(area, 1)));
   }

   @Test
   public void attachesToWindowsAndContainersByTheirFlags() throws Exception
   {
      JTextField field = new JTextField("coiso");
      JTextArea area = new JTextArea("coiso");
      JTextField nestedField = new JTextField("coiso");
      JTextArea nestedArea = new JTextArea("coiso");
      JPanel nested = new JPanel();
      nested.add(nestedField);
      nested.add(nestedArea);
      JFrame frame = showInFrame(field, area, nested);

      // The three flags select text fields, text areas and descent into nested containers, so this
      // call reaches only the top-level field.
      new EvoSpellChecker(Dictionary.PT_PT).attachSpellCheckToWindow(frame, true, false, false);
      assertNotNull(popup(field, 1));
      assertNull(popup(area, 1));
      assertNull(popup(nestedField, 1));

      // This call skips fields but descends, so both areas get a popup while the nested field does
      // not.
      new EvoSpellChecker(Dictionary.PT_PT).attachSpellCheckToContainer(frame.getContentPane(), false, true, true);
      assertNotNull(popup(area, 1));
      assertNotNull(popup(nestedArea, 1));
      assertNull(popup(nestedField, 1));
   }
}
