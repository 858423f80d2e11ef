/*
 * Builds freight-list pages shaped like the search result JSON and loads them into
 * MpcTask.MpcMsgList. The checks cover how places are decoded, how a later page with the same
 * listident is put at the head, how a page with another listident replaces the list, and how
 * messages whose content text is already listed are skipped. Each test starts from a fresh list,
 * so no state carries over between them.
 */
package com.cyderia.mpctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/** Parsing a freight message list as the search natives return it. */
public class MpcTaskTest {

	/**
	 * Every item gets id 100+i and the same time and places. 2687232 is 0x290100, the
	 * (41<<16)|(1<<8)|0 form of 410100, and 721157 is 0x0B0105, the form of 110105. The test reads
	 * these back as from and to. Contents go into the JSON unescaped, so they must not contain
	 * quotes.
	 */
	private static JSONObject page(long ident, int count, int match, String... contents) {
		StringBuilder s = new StringBuilder("{\"success\":1,\"session\":\"s1\",\"listident\":" + ident
				+ ",\"count\":" + count + ",\"match\":" + match + ",\"items\":[");
		for (int i = 0; i < contents.length; i++)
			s.append(i > 0 ? "," : "").append("{\"id\":").append(100 + i)
					.append(",\"time\":\"2026-12-01 08:30:00\",\"put\":2687232,\"cat\":2,\"from\":2687232,\"to\":721157,\"content\":\"")
					.append(contents[i]).append("\",\"usridchecked\":1}");
		return JSONObject.parseObject(s.append("]}").toString());
	}

	@Test
	public void decodesPlacesAndKeepsTheServersOrder() {
		MpcTask.MpcMsgList list = new MpcTask.MpcMsgList();
		// The return value is the number of items taken in. A page with count 5 and match 2 leaves
		// isMore true, while the later page with count 1 and match 1 leaves it false.
		assertEquals(2, list.loadFromJson(page(7, 5, 2, "A", "B"), false));
		assertEquals("s1", list.session);
		assertTrue(list.isMore());
		MpcTask.MpcMsgItem a = list.get(0);
		assertEquals(410100, a.from);
		assertEquals(110105, a.to);
		assertTrue(a.vc);
		assertTrue(a.time > 0);

		list.loadFromJson(page(7, 5, 2, "C"), true); // newer messages go to the head
		assertEquals("C", list.get(0).content);
		assertEquals(3, list.size());
		list.loadFromJson(page(8, 1, 1, "D"), false); // another list replaces this one
		assertEquals(1, list.size());
		assertFalse(list.isMore());
	}

	@Test
	public void skipsMessagesWhoseTextIsAlreadyListed() {
		MpcTask.MpcMsgList list = new MpcTask.MpcMsgList();
		list.loadFromJsonWithoutRepeat(page(7, 9, 9, "A", "B"), false);
		// B is already listed and C appears twice, so only one item is added (C at the head) and
		// the size goes from 2 to 3.
		assertEquals(1, list.loadFromJsonWithoutRepeat(page(7, 9, 9, "B", "C", "C"), true));
		assertEquals("C", list.get(0).content);
		assertEquals(3, list.size());
	}
}
