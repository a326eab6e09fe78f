/*
 * Each check sets the locale property, then starts a fresh phone and reads three strings from the
 * game's dictionary: the title menu's first entry, the left soft key label after the right soft
 * key in play, and the Open label.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 23: the phone's locale picks the strings: de, fr, it, es, else English. */
public class LanguageTest {
	private static void check(String locale, String newGame, String select, String open) throws Exception {
		// This must come before toTitle, because Phone fills in "en" only when the property is
		// unset and the game starts inside toTitle.
		System.setProperty("microedition.locale", locale);
		Phone.toTitle();
		assertEquals(newGame, GMCanvas.dict.getString(Dictionary.MENU_1));
		Phone.newGame();
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(Dictionary.SELECT, GMCanvas.iLeft);
		assertEquals(select, GMCanvas.dict.getString(GMCanvas.iLeft));
		assertEquals(open, GMCanvas.dict.getString(Dictionary.OPEN));
	}

	@Test
	public void stringsFollowTheLocale() throws Exception {
		check("de-DE", "Neues Spiel", "Wählen", "Öffnen");
		check("fr-FR", "Nouvelle partie", "Choisir", "Ouvrir");
		check("it-IT", "Nuova partita", "Scegli", "Apri");
		check("es-ES", "Nueva partida", "Elegir", "Abrir");
		check("nl-NL", "New game", "Select", "Open");
		// a phone that reports no locale
		assertEquals("New game", new Dictionary(Phone.canvas(), null, null).getString(Dictionary.MENU_1));
	}
}
