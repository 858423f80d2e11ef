/*
 * Stand-in for org.ansj.library.UserDefineLibrary of the ansj_seg 3.x API, which ansj_seg 5.1.6
 * (the release on the class path) no longer has: the user dictionary forest and its stream
 * loader, built on the nlp-lang Forest and Library that ansj_seg 5.1.6 uses.
 * Used by phb.data.PtCommon.IntiSkipWord with the city.dic class-path resource.
 */
package org.ansj.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.nlpcn.commons.lang.tire.domain.Forest;
import org.nlpcn.commons.lang.tire.domain.Value;
import org.nlpcn.commons.lang.tire.library.Library;

public class UserDefineLibrary {

	// Nature and frequency of a dictionary line that names none
	private static final String DEFAULT_NATURE = "userDefine";
	private static final int DEFAULT_FREQ = 1000;

	public static final Forest FOREST = new Forest();

	/**
	 * Loads a UTF-8 dictionary, one word a line: word[\tnature[\tfreq]].
	 * A null forest or stream loads nothing; the stream is closed afterwards.
	 */
	public static void loadStream(Forest forest, InputStream stream) {
		if (forest == null || stream == null)
			return;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] strs = line.trim().split("\t");
				String word = strs[0].trim();
				if (word.length() == 0)
					continue;
				String nature = DEFAULT_NATURE;
				int freq = DEFAULT_FREQ;
				if (strs.length > 1 && strs[1].trim().length() > 0)
					nature = strs[1].trim();
				if (strs.length > 2) {
					try {
						freq = Integer.parseInt(strs[2].trim());
					} catch (NumberFormatException e) {
						freq = DEFAULT_FREQ;
					}
				}
				Library.insertWord(forest, new Value(word, nature, String.valueOf(freq)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
				else
					stream.close();
			} catch (IOException e) {
			}
		}
	}
}
