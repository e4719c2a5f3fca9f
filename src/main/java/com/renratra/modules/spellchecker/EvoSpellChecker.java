/*
 * Adds spell checking to Swing text components and a right-click popup to each one. Attached
 * components are registered with a thread manager, which is told about every insert or removal so
 * it can recheck that area. The popup is rebuilt on each trigger from the word under the caret:
 * undo, cut, copy and paste, then suggestions, an add-to-dictionary item, an on/off switch and a
 * language submenu. Dictionaries load on a background thread, and the volatile ready flag gates
 * checking and the popup until loading ends. Words the user adds go to the checker and are
 * appended to a local file shared by all instances.
 */
package com.renratra.modules.spellchecker;

import com.renratra.adt.Range;
import com.renratra.modules.spellchecker.jazzy.JazzySpellCheckerWrapper;
import com.renratra.utils.error.ErrorLogger;
import com.renratra.utils.images.ImageException;
import com.renratra.utils.images.ImageIconLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

public class EvoSpellChecker {

	/**
	 * The depth is passed to the checker when asking for suggestions, and the maximum caps how
	 * many of them the popup shows.
	 */
	private static final int SUGGESTION_DEPTH_LEVEL = 5;
	private static final int SUGGESTION_MAX = 10;

	/**
	 * Per-user word list under the home directory; setupLocalDictionary creates it and its parent
	 * folders if absent.
	 */
	private static final String USER_DICTIONARY_LOCATION = System
			.getProperty("user.home")
			+ File.separator
			+ ".renratra"
			+ File.separator + "evospellchecker" + File.separator + "local.dic";

	private static final String ICON_BASE = "com/renratra/modules/spellchecker/icons/";
	private static final String ICON_UNDO = "com/renratra/modules/spellchecker/icons/undo.png";
	private static final String ICON_CUT = "com/renratra/modules/spellchecker/icons/cut.png";
	private static final String ICON_COPY = "com/renratra/modules/spellchecker/icons/copy.png";
	private static final String ICON_PASTE = "com/renratra/modules/spellchecker/icons/paste.png";
	private static final String ICON_FLAG_BASE = "com/renratra/modules/spellchecker/icons/flag_";
	private static final String ICON_ADD = "com/renratra/modules/spellchecker/icons/add.png";
	private static final String EXTENSION = ".png";

	private static final String UNDO_TEXT = "Desfazer";
	private static final String CUT_TEXT = "Cortar";
	private static final String COPY_TEXT = "Copiar";
	private static final String PASTE_TEXT = "Colar";

	/**
	 * Both icons are loaded once in the constructor and are null if loading failed, since getIcon
	 * logs the error instead of throwing.
	 */
	private final Icon ICON_ON;
	private final Icon ICON_OFF;

	/**
	 * Fixed set of language entries with private construction; equals is not overridden, so
	 * comparisons between entries are by identity.
	 */
	public static class Dictionary {
		public static final Dictionary PT_PT = new Dictionary("pt_PT",
				"Português", "pt_pt.dic", ICON_FLAG_BASE + "portugal"
						+ EXTENSION);
		public static final Dictionary EN = new Dictionary("en", "Inglês",
				"en.dic", ICON_FLAG_BASE + "great_britain" + EXTENSION);
		public static final Dictionary ES = new Dictionary("es", "Espanhol",
				"es.dic", ICON_FLAG_BASE + "spain" + EXTENSION);
		public static final Dictionary FR = new Dictionary("fr", "Francês",
				"fr.dic", ICON_FLAG_BASE + "france" + EXTENSION);
		public static final Dictionary DE = new Dictionary("de", "Alemão",
				"de.dic", ICON_FLAG_BASE + "germany" + EXTENSION);

		private final String code;
		private final String description;
		private final String file;
		private final String iconFile;

		/**
		 * Cached lazily by getIcon; it stays null after a failed load, so the next call tries
		 * again.
		 */
		private ImageIcon icon = null;

		private Dictionary(String code, String description, String file,
				String iconFile) {
			this.code = code;
			this.description = description;
			this.file = file;
			this.iconFile = iconFile;
		}

		public String getCode() {
			return code;
		}

		public String getDescription() {
			return description;
		}

		public String getFile() {
			return file;
		}

		public String getIconFile() {
			return iconFile;
		}

		public ImageIcon getIcon() {
			if (icon == null) {
				try {
					icon = ImageIconLoader.loadImageIcon(iconFile);
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
			return icon;
		}

		@Override
		public String toString() {
			return getDescription();
		}

	}

	/**
	 * Whether checking is active for all attached components; document events and the initial
	 * check are skipped while false.
	 */
	private boolean on = true;
	/**
	 * Created by init and shared by every popup, so toggling from any component changes the state
	 * for all of them.
	 */
	private JMenuItem onoff;

	private JMenu linguaMenu;

	private Dictionary dictionary = Dictionary.PT_PT;

	/**
	 * Static, so all instances share the last file set up; it stays null if the file could not be
	 * created.
	 */
	private static File userDictionary = null;

	private Dictionary[] dictionaries = { Dictionary.PT_PT };

	private SpellCheckerWrapperInterface checker = new JazzySpellCheckerWrapper();

	/**
	 * Volatile because the loader thread writes it while the event thread reads it in listeners
	 * and when building the popup.
	 */
	private volatile boolean ready = false;

	private final EvoSpellCheckerThreadManager checkerThreadManager = new EvoSpellCheckerThreadManager(
			this);

	/**
	 * With no arguments, no dictionary is loaded, ready stays false, and isWordCorrect reports
	 * every word as correct.
	 */
	public EvoSpellChecker(Dictionary... dictionaries) {
		if (dictionaries != null && dictionaries.length > 0) {
			// Runs before setDictionary because the loader thread reads the static userDictionary
			// field.
			setupLocalDictionary();
			setDictionary(dictionaries[0]);
			this.dictionaries = dictionaries;
		}
		ICON_ON = getIcon(ICON_BASE + "on" + EXTENSION);
		ICON_OFF = getIcon(ICON_BASE + "off" + EXTENSION);
	}

	/**
	 * Guarded by the onoff null check, so repeated attach calls build the shared menu items only
	 * once.
	 */
	private void init() {
		if (onoff == null) {
			linguaMenu = new JMenu("Língua (?)");
			onoff = new JMenuItem("Desactivar corrector");
			onoff.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					toggle();
				}
			});
			onoff.setIcon(ICON_OFF);
		}
	}

	/**
	 * Returns null on failure so a missing icon only leaves a menu item without an image.
	 */
	private Icon getIcon(String iconPath) {
		Icon result = null;
		try {
			result = ImageIconLoader.loadImageIcon(iconPath);
		} catch (ImageException e) {
			ErrorLogger.logException(e);
		}
		return result;
	}

	/**
	 * Creates the directories and an empty file on first use; any I/O failure is logged and leaves
	 * userDictionary unchanged.
	 */
	private void setupLocalDictionary() {
		try {
			File localFile = new File(USER_DICTIONARY_LOCATION);
			if (!localFile.exists()) {
				localFile.getParentFile().mkdirs();
				localFile.createNewFile();
			}
			if (localFile.exists() && localFile.isFile()) {
				userDictionary = localFile;
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Until loading finishes, every word counts as correct, so nothing is flagged against a partly
	 * loaded dictionary.
	 */
	protected boolean isWordCorrect(String word) {
		boolean result = true;
		if (ready) {
			result = checker.isWordCorrect(word);
		}
		return result;

	}

	/**
	 * Loading runs on a new thread so the caller, often a menu action on the event thread, is not
	 * blocked during the load.
	 */
	public void setDictionary(final Dictionary dictionary) {
		(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// invokeAndWait runs the highlight clearing on the event thread and waits for
					// it to finish before loading starts; this is allowed because the code is
					// already off the event thread.
					SwingUtilities.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							checkerThreadManager.clearAllHighlights();
						}
					});
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
				// Clearing ready first makes isWordCorrect report every word correct and the popup
				// show the loading item until both dictionaries are loaded; ready is set back only
				// after loading, then a full recheck runs. Loads of two quick switches run one at a
				// time, so one never sets ready while the other is still loading.
				synchronized (checker) {
					ready = false;
					EvoSpellChecker.this.dictionary = dictionary;
					checker.setDictionary(dictionary);
					checker.setUserDictionary(userDictionary);
					ready = true;
					checkerThreadManager.spellCheckNow();
				}
			}
		})).start();
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	/**
	 * Returns null when there is no word at the caret, the word is empty, or the word is correct;
	 * otherwise a list, possibly empty. It queries the checker directly, so callers must check
	 * ready first.
	 */
	private List<String> getSuggestions(String word, Range range) {
		List<String> result = null;
		if (range != null && !word.isEmpty() && !checker.isWordCorrect(word)) {
			result = checker.getSuggestions(word, SUGGESTION_DEPTH_LEVEL);
			if (result != null) {
				// Trims from the end, keeping the first entries: 14 suggestions lose the last 4,
				// leaving 10.
				while (result.size() > SUGGESTION_MAX) {
					result.remove(result.size() - 1);
				}
			}
		}
		return result;
	}

	/**
	 * Appends one word per line, so an added word persists for later sessions; nothing is written
	 * when the file is missing.
	 */
	private void saveWord(String word) {
		if (userDictionary != null && userDictionary.exists()) {
			try {
				FileWriter fw = new FileWriter(userDictionary, true);
				fw.write(word + "\n");
				fw.close();
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}

	}

	private JPopupMenu createDefaultMenu(final UndoManager undoManager,
			final JTextComponent textComponent) {
		JPopupMenu result = new JPopupMenu();
		// A non-empty selection is required for cut and copy.
		final boolean rangeSelected = textComponent.getSelectionStart() != textComponent
				.getSelectionEnd();

		JMenuItem undoItem = new JMenuItem(UNDO_TEXT);
		undoItem.setActionCommand(UNDO_TEXT);
		undoItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (undoManager.canUndo()) {
					undoManager.undo();
				}

			}
		});
		undoItem.setIcon(getIcon(ICON_UNDO));
		undoItem.setEnabled(textComponent.isEditable()
				&& textComponent.isEnabled());
		undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				InputEvent.CTRL_MASK));
		result.add(undoItem);

		JMenuItem cutItem = new JMenuItem(CUT_TEXT);
		cutItem.setActionCommand(CUT_TEXT);
		cutItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				textComponent.cut();

			}
		});
		cutItem.setEnabled(rangeSelected && textComponent.isEditable()
				&& textComponent.isEnabled());
		cutItem.setIcon(getIcon(ICON_CUT));
		cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
				InputEvent.CTRL_MASK));
		result.add(cutItem);

		JMenuItem copyItem = new JMenuItem(COPY_TEXT);
		copyItem.setActionCommand(COPY_TEXT);
		copyItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				textComponent.copy();

			}
		});
		// Copy only reads the text, so unlike the other items it stays enabled in a read-only or
		// disabled component.
		copyItem.setEnabled(rangeSelected);
		copyItem.setIcon(getIcon(ICON_COPY));
		copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
				InputEvent.CTRL_MASK));
		result.add(copyItem);

		JMenuItem pasteItem = new JMenuItem(PASTE_TEXT);
		pasteItem.setActionCommand(PASTE_TEXT);
		pasteItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				textComponent.paste();

			}
		});
		pasteItem.setEnabled(textComponent.isEditable()
				&& textComponent.isEnabled());
		pasteItem.setIcon(getIcon(ICON_PASTE));
		pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
				InputEvent.CTRL_MASK));
		result.add(pasteItem);

		return result;
	}

	/**
	 * Always adds a separator first; exceptions, including from icon loading, are logged and the
	 * menu is still returned with whatever items it has so far.
	 */
	private JPopupMenu appendSpellCheckerMenu(final JTextComponent textComponent, JPopupMenu menu) {
		try {
			menu.addSeparator();
			// While a dictionary loads, only a loading notice is shown, with no on/off or language
			// items.
			if (ready) {
				int caret = textComponent.getCaretPosition();
				String text = textComponent.getText();
				final Range range = checkerThreadManager.getWordRange(text,
						caret);

				if (range != null) {
					if (ready && on) {
						final String word = text.substring(range.getStart(),
								range.getEnd());
						List<String> suggestions = getSuggestions(word, range);

						// A non-null list means the word was found misspelled, so the add item and
						// suggestions appear only for wrong words.
						if (suggestions != null) {
							JMenuItem item = new JMenuItem("Adicionar '" + word
									+ "' ao dicionário");
							item.addActionListener(new ActionListener() {

								@Override
								public void actionPerformed(ActionEvent e) {
									// The word is added to the in-memory checker and appended to
									// the file, then a full recheck removes its highlights.
									checker.addWord(word);
									saveWord(word);
									checkerThreadManager.spellCheckNow();
								}
							});
							item.setEnabled(textComponent.isEditable()
									&& textComponent.isEnabled());
							item.setIcon(ImageIconLoader
									.loadImageIcon(ICON_ADD));
							menu.add(item);
							if (suggestions.isEmpty()) {
								item = new JMenuItem(
										"(nenhuma sugestão disponível)");
								item.setEnabled(false);
								menu.add(item);
							} else {
								for (final String suggestion : suggestions) {
									item = new JMenuItem(suggestion);
									item.addActionListener(new ActionListener() {

										@Override
										public void actionPerformed(
												ActionEvent e) {
											replaceWord(textComponent,
													suggestion, range);
										}
									});
									item.setEnabled(textComponent.isEditable()
											&& textComponent.isEnabled());
									menu.add(item);
								}
							}
							menu.addSeparator();
						}
					}
					menu.add(onoff);
					// Rebuilt on every popup, so the label, icon and enabled entries reflect the
					// current dictionary.
					linguaMenu.removeAll();
					linguaMenu.setText("Língua (" + dictionary.toString() + ")");
					linguaMenu.setIcon(dictionary.getIcon());
					if (dictionaries.length < 2) {
						JMenuItem item = new JMenuItem(
								"(não existem outros dicionários instalados)");
						item.setEnabled(false);
						linguaMenu.add(item);
					} else {
						for (final Dictionary dic : dictionaries) {
							JMenuItem item = new JMenuItem(dic.getDescription());
							// The current dictionary is disabled so choosing it cannot trigger a
							// pointless reload.
							item.setEnabled(!dic.equals(dictionary));
							item.addActionListener(new ActionListener() {

								@Override
								public void actionPerformed(ActionEvent e) {
									setDictionary(dic);
								}
							});
							item.setIcon(dic.getIcon());
							linguaMenu.add(item);
						}
					}
					menu.add(linguaMenu);
				}
			} else {
				// Shown as the only spell-check entry until setDictionary sets ready again.
				JMenuItem item = new JMenuItem("...a carregar dicionário '"
						+ dictionary.toString() + "'");
				menu.add(item);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return menu;
	}

	/**
	 * Switches between the two states; turnOn and turnOff also update the shared item's label and
	 * icon and enable or disable the language submenu.
	 */
	private void toggle() {
		if (on) {
			turnOff();
		} else {
			turnOn();
		}
	}

	private void turnOn() {
		checkerThreadManager.spellCheckNow();
		onoff.setText("Desactivar corrector");
		onoff.setIcon(ICON_OFF);
		linguaMenu.setEnabled(true);
		on = true;
	}

	private void turnOff() {
		// Clearing highlights leaves no stale marks while edits are no longer reported.
		checkerThreadManager.clearAllHighlights();
		onoff.setText("Activar corrector");
		onoff.setIcon(ICON_ON);
		linguaMenu.setEnabled(false);
		on = false;
	}

	/**
	 * The range comes from when the popup was built; the suggestion replaces exactly those offsets
	 * through the selection, so the change enters the undo history.
	 */
	private void replaceWord(JTextComponent textComponent, String word,
			final Range in) {
		textComponent.setSelectionStart(in.getStart());
		textComponent.setSelectionEnd(in.getEnd());
		textComponent.replaceSelection(word);
	}

	public void attachSpellCheckToWindow(JFrame window,
			boolean attachTextFields, boolean attachTextAreas, boolean recursive) {
		if (window != null) {
			attachSpellCheckToContainer(window.getContentPane(),
					attachTextFields, attachTextAreas, recursive);
		}
	}

	/**
	 * Only JTextField and JTextArea instances are attached; with recursive set, the search also
	 * descends into other containers to any depth.
	 */
	public void attachSpellCheckToContainer(Container container,
			boolean attachTextFields, boolean attachTextAreas, boolean recursive) {
		if (container != null) {
			for (int i = 0; i < container.getComponentCount(); i++) {
				Component component = container.getComponent(i);
				if ((component instanceof JTextField && attachTextFields)
						|| (component instanceof JTextArea && attachTextAreas)) {
					attachSpellCheckToComponent((JTextComponent) component);
				} else if (component instanceof Container && recursive) {
					attachSpellCheckToContainer((Container) component,
							attachTextFields, attachTextAreas, recursive);
				}
			}
		}
	}

	/**
	 * Adds listeners only when the thread manager accepts the registration, so a refused component
	 * gets no extra listeners.
	 */
	public void attachSpellCheckToComponent(final JTextComponent textComponent) {
		if (textComponent != null) {
			this.init();
			if (checkerThreadManager.registerTextComponent(textComponent)) {

				// One undo manager per component, filled from its document's undoable edits and
				// used by the popup's undo item.
				final UndoManager undoManager = new UndoManager();
				textComponent.getDocument().addUndoableEditListener(
						new UndoableEditListener() {

							@Override
							public void undoableEditHappened(
									UndoableEditEvent e) {
								undoManager.addEdit(e.getEdit());
							}
						});

				textComponent.getDocument().addDocumentListener(
						new DocumentListener() {

							@Override
							public void removeUpdate(DocumentEvent e) {
								// The type check yields false here, so the manager treats the
								// change as a removal at that offset and length.
								if (ready && on) {
									checkerThreadManager.activityAt(
											textComponent, e.getOffset(),
											e.getLength(),
											DocumentEvent.EventType.INSERT
													.equals(e.getType()));
								}
							}

							@Override
							public void insertUpdate(DocumentEvent e) {
								if (ready && on) {
									checkerThreadManager.activityAt(
											textComponent, e.getOffset(),
											e.getLength(),
											DocumentEvent.EventType.INSERT
													.equals(e.getType()));
								}
							}

							// Attribute-only changes do not alter the text, so they need no
							// recheck.
							@Override
							public void changedUpdate(DocumentEvent e) {
							}
						});
				textComponent.addMouseListener(new MouseAdapter() {

					/* each platform defines a "popup trigger" event */
					public void mousePressed(MouseEvent e) {
						if (e.isPopupTrigger()) {
							showMenu(e.getPoint(), textComponent, undoManager);
						}
					}

					/* each platform defines a "popup trigger" event */
					public void mouseReleased(MouseEvent e) {
						if (e.isPopupTrigger()) {
							showMenu(e.getPoint(), textComponent, undoManager);
						}
					}
				});

				// The same full check that spellCheckNow runs, so a component attached after
				// the dictionary has loaded is checked without waiting for an edit.
				if (on) {
					checkerThreadManager.activityAt(textComponent, 0,
							textComponent.getText().length(), true);
				}
			}
		}
	}

	private void showMenu(final Point p, final JTextComponent textComponent,
			final UndoManager undoManager) {
		// Maps the click point to a text offset; the result is -1 when it cannot be resolved, and
		// the caret is then left alone.
		int caretPosition = textComponent.viewToModel(p);
		boolean selected = textComponent.getSelectionStart() != textComponent
				.getSelectionEnd();
		// The caret moves to the click only without a selection, so right-clicking keeps a
		// selection for cut and copy, while the caret word drives the suggestions.
		if (!selected && caretPosition > -1) {
			textComponent.setCaretPosition(caretPosition);
		}
		// Deferred so the menu is built after the caret move above has taken effect.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				JPopupMenu menu = createDefaultMenu(undoManager, textComponent);
				menu = appendSpellCheckerMenu(textComponent, menu);
				if (menu != null) {
					menu.show(textComponent, p.x, p.y);
				}
			}
		});

	}
}
