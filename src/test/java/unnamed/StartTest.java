package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.game.Phone;

import harness.Handset;

@RunWith(Handset.class)
public class StartTest {
	
	@Test
	public void titleBlinksThenAKeyGoesToTheMenuStateAndAnotherOpensTheMainMenu() throws Exception {
		Phone.start();
		int lit = 0, dark = 0;
		for (int i = 0; i < 40; i++) {
			if (textIn(Phone.frames(1), InputFlags.scaleY(200))) lit++; else dark++;
		}
		assertEquals(0, GameApp.state);
		assertTrue("PRESS ANY KEY blinks", lit > 5 && dark > 5);
		
		Phone.key('1');
		assertEquals(1, GameApp.state);
		assertNull(Fonts.current);
		
		Phone.key('1');
		assertSame(CricketScreen.mainMenu, Fonts.current);
		assertEquals("[START, HELP, QUIT]", shown(CricketScreen.mainMenu));
	}
	
	/** Whether a white text pixel lies in the row band starting at y */
	static boolean textIn(Image screen, int y) {
		int[] row = new int[screen.getWidth() * 8];
		screen.getRGB(row, 0, screen.getWidth(), 0, y, screen.getWidth(), 8);
		for (int i = 0; i < row.length; i++)
			if ((row[i] & 0xFFFFFF) == 0xFFFFFF) return true;
		return false;
	}
	
	/** Labels of a menu's shown items */
	static String shown(Menu menu) {
		StringBuffer s = new StringBuffer("[");
		for (int i = 0; i < menu.items.size(); i++) {
			MenuItem item = (MenuItem)menu.items.elementAt(i);
			if (!item.hidden) s.append(s.length() > 1 ? ", " : "").append(((Label)item.label).text);
		}
		return s.append("]").toString();
	}
}
