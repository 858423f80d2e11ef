/*
 * Stand-in for org.ansj.splitWord.analysis.UserDefineAnalysis of the ansj_seg 3.x API, which
 * ansj_seg 5.1.6 (the release on the class path) no longer has. It cannot extend the 5.1.6
 * Analysis, whose parseStr returns a Result instead of a List, so it splits a text by forward
 * matching against the user dictionary (UserDefineLibrary.FOREST) alone: every dictionary word
 * found becomes a Term whose natures carry the word's nature and frequency from the dictionary.
 * The result depends on the dictionary only, never on the core dictionary.
 */
package org.ansj.splitWord.analysis;

import java.util.ArrayList;
import java.util.List;

import org.ansj.domain.Term;
import org.ansj.domain.TermNature;
import org.ansj.domain.TermNatures;
import org.ansj.library.UserDefineLibrary;
import org.nlpcn.commons.lang.tire.GetWord;

public class UserDefineAnalysis {

	/** Clears what a previous parse left; this analysis keeps nothing between parses. */
	public void clear() {
	}

	/** Splits str into the user dictionary words it contains, in text order. */
	public List<Term> parseStr(String str) {
		List<Term> terms = new ArrayList<Term>();
		if (str == null || str.length() == 0)
			return terms;
		// Every word in the forest was loaded by UserDefineLibrary.loadStream with its nature and
		// frequency as the two parameters.
		GetWord word = UserDefineLibrary.FOREST.getWord(str);
		String name;
		while ((name = word.getFrontWords()) != null) {
			int freq = Integer.parseInt(word.getParam(1));
			TermNatures natures = new TermNatures(new TermNature(word.getParam(0), freq), freq, -1);
			terms.add(new Term(name, word.offe, natures));
		}
		return terms;
	}
}
