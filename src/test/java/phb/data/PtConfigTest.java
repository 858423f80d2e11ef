/*
 * Checks that PtConfig writes its settings to a file and loads them back unchanged, including the
 * password, which must not appear as plain text in the saved bytes. A second test builds a file in
 * the older layout by hand and checks that it still loads. That layout is a two-byte length
 * followed by GB2312 JSON whose string values are Base64.
 */
package phb.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nortador.frame.base.CacheManage;
import nortador.frame.common.Base64;

/** The settings file: what the login screen and auto-login read back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class PtConfigTest {

	@Test
	public void savesAndReadsBackTheSettings() throws Exception {
		String file = CacheManage.getCachePath() + "test.config.db";
		PtConfig c = new PtConfig();
		c.UserName = "sj001";
		c.Password = "密码123";
		c.CustomServerIP = "127.0.0.1";
		c.CustomServerPort = 7890;
		c.LastLoginFailed = true;
		c.isUseGps = true;
		c.addToHisUserList("hz001", "abc");
		c.SaveToFile(file);

		byte[] raw = Files.readAllBytes(new File(file).toPath());
		// A newly saved file starts with two bytes that each equal 1, where the older layout keeps
		// its length.
		assertEquals(1, raw[0]);
		assertEquals(1, raw[1]);
		assertFalse("the password is not stored in plain text", new String(raw, "GB2312").contains("密码123"));

		PtConfig r = new PtConfig();
		r.LoadFromFile(file);
		assertEquals("sj001", r.UserName);
		assertEquals("密码123", r.Password);
		// The stored IP and port come back joined by a colon.
		assertEquals("127.0.0.1:7890", r.getCustomSvrAddr());
		assertTrue(r.LastLoginFailed);
		assertTrue(r.isUseGps);
		assertEquals(1, r.hisUserList.size());
		assertEquals("abc", r.hisUserList.get(0).pwd);
	}

	@Test
	public void readsAnOlderFileThatLacksTheNewerFlags() throws Exception {
		// no firstuse, isEmpty or LastLoginFailed yet: plain JSON after its length
		String json = "{\"UserName\":\"" + Base64.StrToBase64("sj001") + "\",\"isUseGps\":true,"
				+ "\"helpState4\":{\"1\":true},\"hisUserList\":[{\"u\":\"" + Base64.StrToBase64("hz001")
				+ "\",\"p\":\"" + Base64.StrToBase64("abc") + "\"}]}";
		byte[] text = json.getBytes("GB2312");
		byte[] raw = new byte[text.length + 2];
		// The length is stored low byte first, so a 300-byte text gives raw[0]=44 and raw[1]=1.
		raw[0] = (byte) text.length;
		raw[1] = (byte) (text.length >> 8);
		System.arraycopy(text, 0, raw, 2, text.length);
		String file = CacheManage.getCachePath() + "old.config.db";
		// The file is written directly rather than through SaveToFile, so its folder is created
		// here.
		new File(file).getParentFile().mkdirs();
		Files.write(new File(file).toPath(), raw);

		PtConfig r = new PtConfig();
		r.LoadFromFile(file);
		assertEquals("sj001", r.UserName);
		assertTrue(r.isUseGps);
		// Key "1" of helpState4 loads into helpState[0].
		assertTrue(r.helpState[0]);
		assertEquals(1, r.hisUserList.size());
		assertEquals("abc", r.hisUserList.get(0).pwd);
	}
}
