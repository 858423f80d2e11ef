/*
 * Checks the static ID number check of ui_Authentication: numbers ending in an upper- or lowercase
 * X pass, while numbers with a wrong check digit, an impossible date or too few characters fail,
 * and so does null.
 */
package phb.cet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ID number rule the wallet's real-name and card screens rest on. */
public class ui_AuthenticationTest {

	@Test
	public void acceptsOnlyValidIdNumbers() {
		assertTrue(ui_Authentication.IDNumberChecker.isLegal("11010519491231002X"));
		// The lowercase check character is accepted just as the uppercase one is.
		assertTrue(ui_Authentication.IDNumberChecker.isLegal("11010519491231002x"));
		assertFalse("wrong check digit", ui_Authentication.IDNumberChecker.isLegal("110105194912310021"));
		assertFalse("no such date", ui_Authentication.IDNumberChecker.isLegal("110105194902300020"));
		assertFalse("too short", ui_Authentication.IDNumberChecker.isLegal("1101051949123100"));
		assertFalse(ui_Authentication.IDNumberChecker.isLegal(null));
	}
}
