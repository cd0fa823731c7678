/*
 * Turns display text into two plain forms: a lower-case, accent-free string for searching, and a
 * URL slug built from that string.
 */
package eu.calrator.coupani.tool;

import java.text.Normalizer;
import java.util.Locale;

public class TextConvertor {

	/**
	 * Lower case without accents, e.g. a Czech "Zlutoucky" written with its
	 * accents gives "zlutoucky".
	 */
	public static String getSearchString(String gText) {
		// NFD splits an accented letter into the letter and its combining marks, which are dropped.
		return Normalizer.normalize(gText, Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "").toLowerCase(Locale.ENGLISH);
	}

	/**
	 * URL slug: the search form with every run of other characters than a-z and 0-9 made one
	 * '-', and no '-' at either end, e.g. "Lake U Mlyna (Brno)" gives "lake-u-mlyna-brno".
	 */
	public static String getUrlString(String gText) {
		// E.g. "  Café, bar! " gives the search form "  cafe, bar! ", then "-cafe-bar-" after the
		// first replace, and the second replace drops both end dashes, leaving "cafe-bar". Text
		// with no letters or digits gives an empty string.
		return getSearchString(gText).replaceAll("[^a-z0-9]+", "-")
				.replaceAll("^-|-$", "");
	}
}
