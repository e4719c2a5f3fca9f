package com.renratra.modules.spellchecker;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Drives text components in shown frames as a user does: opens their popup with a popup-trigger
 * press and reads the marks drawn on them.
 */
class SwingTestHelper
{
   /**
    * Milliseconds, so each wait allows ten seconds.
    */
   private final static long TIMEOUT = 10000;

   static void waitFor(String what, Callable<Boolean> condition) throws Exception
   {
      long end = System.currentTimeMillis() + TIMEOUT;
      // The condition is polled every 50 ms. Conditions may hop to the event thread themselves.
      while(!condition.call())
      {
         if(System.currentTimeMillis() > end)
         {
            fail("timed out waiting for " + what);
         }
         Thread.sleep(50);
      }
   }

   static <T> T onEdt(Callable<T> call) throws Exception
   {
      // The task keeps the result or exception. get rethrows the call's exception wrapped in an
      // ExecutionException. This must not be called from the event thread, where invokeAndWait
      // throws.
      FutureTask<T> task = new FutureTask<T>(call);
      SwingUtilities.invokeAndWait(task);
      return task.get();
   }

   static JFrame showInFrame(Component... components) throws Exception
   {
      return onEdt(() ->
      {
         JFrame frame = new JFrame();
         frame.getContentPane().setLayout(new FlowLayout());
         for(Component component : components)
         {
            frame.getContentPane().add(component);
         }
         // A shown, sized frame lays the text out, so modelToView2D gives usable bounds.
         frame.setSize(300, 200);
         frame.setVisible(true);
         return frame;
      });
   }

   static <T extends JTextComponent> T attach(EvoSpellChecker checker, T component) throws Exception
   {
      showInFrame(component);
      checker.attachSpellCheckToComponent(component);
      return component;
   }

   /**
    * The marks as [start,end] pairs in the order they were drawn.
    */
   static String marks(JTextComponent component) throws Exception
   {
      return onEdt(() ->
      {
         StringBuilder result = new StringBuilder();
         for(Highlighter.Highlight highlight : component.getHighlighter().getHighlights())
         {
            result.append("[" + highlight.getStartOffset() + "," + highlight.getEndOffset() + "]");
         }
         return result.toString();
      });
   }

   /**
    * Presses the popup trigger over the text at offset and returns the menu it shows, or null.
    */
   static JPopupMenu popup(JTextComponent component, int offset) throws Exception
   {
      onEdt(() ->
      {
         // Any menu left open by an earlier call is closed, so the path read below belongs to this
         // press.
         MenuSelectionManager.defaultManager().clearSelectedPath();
         Rectangle r = component.modelToView2D(offset).getBounds();
         // The final true marks the press as a popup trigger. It lands at mid-height of the line
         // holding offset.
         component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
               InputEvent.BUTTON3_DOWN_MASK, r.x, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
         return null;
      });
      // The menu is built on a later pass of the event queue; once shown it is the selected path.
      return onEdt(() ->
      {
         MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
         // Null when nothing opened, or when the open menu belongs to another component.
         return path.length > 0 && ((JPopupMenu) path[0]).getInvoker() == component? (JPopupMenu) path[0] : null;
      });
   }

   /**
    * The texts of the menu's items, a separator as "-".
    */
   static List<String> texts(JPopupMenu menu)
   {
      List<String> result = new ArrayList<String>();
      for(Component child : menu.getComponents())
      {
         // Any child other than a separator is taken as a JMenuItem.
         result.add(child instanceof JSeparator? "-" : ((JMenuItem) child).getText());
      }
      return result;
   }

   /**
    * The item with that text in the menu or in one of its submenus.
    */
   static JMenuItem item(JPopupMenu menu, String text)
   {
      for(Component child : menu.getComponents())
      {
         if(child instanceof JMenuItem && text.equals(((JMenuItem) child).getText()))
         {
            return (JMenuItem) child;
         }
         if(child instanceof JMenu)
         {
            // Submenus are searched depth first, and the first match wins.
            JMenuItem found = item(((JMenu) child).getPopupMenu(), text);
            if(found != null)
            {
               return found;
            }
         }
      }
      return null;
   }

   static void click(JPopupMenu menu, String text) throws Exception
   {
      onEdt(() ->
      {
         // No item with that text gives a NullPointerException.
         item(menu, text).doClick();
         return null;
      });
   }
}
