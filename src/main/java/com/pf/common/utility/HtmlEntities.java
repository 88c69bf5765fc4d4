/*
 * Holds a table of named HTML character references and a reverse lookup from entity name to
 * character, plus hexadecimal digit tables and a null-or-empty string test. The static block fills
 * entityByName from ENTITIES when the class is first loaded, so the map is complete before any
 * code can read it. Everything is public and static; callers read the arrays and the map directly,
 * and nothing here keeps state beyond those fields.
 */
package com.pf.common.utility;

import java.util.HashMap;

/**
 * Abstract with only static members, so it is used without an instance; "new HtmlEntities()" does
 * not compile.
 */
public abstract class HtmlEntities {
	/**
	 * Each row is {character, name}: index 0 holds the character as a one-character string and
	 * index 1 the entity name without the surrounding "&" and ";". Rows run from the four markup
	 * characters to the 96 characters U+00A0 through U+00FF in ascending order, 100 rows in all.
	 * Names are case-sensitive, so "Agrave" and "agrave" are separate rows for the capital and
	 * small letters.
	 */
	public static final String[][] ENTITIES = {
			{"\"", "quot"},        // 34 - quotation mark
			{"&", "amp"},        //    38 - ampersand
			{"<", "lt"},        //     60 - less-than
			{">", "gt"},        //    62 - greater-than
			//	ISO 8859-1 Symbols
			{"\u00A0", "nbsp"},        // 160 - non-breaking space
			{"\u00A1", "iexcl"},    //    161 - inverted exclamation mark
			{"\u00A2", "cent"},    //    162 - cent sign
			{"\u00A3", "pound"},    //  163 - pound sign
			{"\u00A4", "curren"},    //    164 - currency sign
			{"\u00A5", "yen"},    //    165 - yen sign = yuan sign
			{"\u00A6", "brvbar"},    //    166 - broken bar = broken vertical bar
			{"\u00A7", "sect"},    //    167 - section sign
			{"\u00A8", "uml"},        //   168 - diaeresis = spacing diaeresis
			{"\u00A9", "copy"},        //  169 - copyright sign
			{"\u00AA", "ordf"},    //    170 - feminine ordinal indicator
			{"\u00AB", "laquo"},    //    171 - left-pointing double angle quotation mark
			{"\u00AC", "not"},        //   172 - not sign
			{"\u00AD", "shy"},        //    173 - soft hyphen = discretionary hyphen
			{"\u00AE", "reg"},        //   174 - registered sign
			{"\u00AF", "macr"},    //    175 - macron = spacing macron
			{"\u00B0", "deg"},        // 176 - degree sign
			{"\u00B1", "plusmn"},    //  177 - plus-minus sign = plus-or-minus sign
			{"\u00B2", "sup2"},    //    178 - superscript two = superscript digit two
			{"\u00B3", "sup3"},    //    179 - superscript three = superscript digit three
			{"\u00B4", "acute"},    //    180 - acute accent = spacing acute
			{"\u00B5", "micro"},    //    181 - micro sign
			{"\u00B6", "para"},    //    182 - pilcrow sign = paragraph sign
			{"\u00B7", "middot"},    //    183 - middle dot = Georgian comma
			//                                                 = Greek middle dot
			{"\u00B8", "cedil"},    //    184 - cedilla = spacing cedilla
			{"\u00B9", "sup1"},    //    185 - superscript one = superscript digit one
			{"\u00BA", "ordm"},        //    186 - masculine ordinal indicator
			{"\u00BB", "raquo"},        //    187 - right-pointing double angle quotation mark
			//                                                 = right pointing guillemet
			{"\u00BC", "frac14"},    //    188 - vulgar fraction one quarter
			//                                                 = fraction one quarter
			{"\u00BD", "frac12"},    //    189 - vulgar fraction one half
			//                                                 = fraction one half
			{"\u00BE", "frac34"},    //    190 - vulgar fraction three quarters
			//                                                 = fraction three quarters
			{"\u00BF", "iquest"},    //    191 - inverted question mark
			//                                                 = turned question mark
			{"\u00C0", "Agrave"},    //    192 - Latin capital letter A with grave
			//                                                 = Latin capital letter A grave
			{"\u00C1", "Aacute"},        //    193    - Latin capital letter A with acute
			{"\u00C2", "Acirc"},    //    194 - Latin capital letter A with circumflex
			{"\u00C3", "Atilde"},    //    195 - Latin capital letter A with tilde
			{"\u00C4", "Auml"},        //   196 - Latin capital letter A with diaeresis
			{"\u00C5", "Aring"},    //    197 - Latin capital letter A with ring above
			//                                                 = Latin capital letter A ring
			{"\u00C6", "AElig"},    //    198 - Latin capital letter AE
			//                                                 = Latin capital ligature AE
			{"\u00C7", "Ccedil"},    //    199 - Latin capital letter C with cedilla
			{"\u00C8", "Egrave"},    //    200 - Latin capital letter E with grave
			{"\u00C9", "Eacute"},    //    201 - Latin capital letter E with acute
			{"\u00CA", "Ecirc"},    //    202 - Latin capital letter E with circumflex
			{"\u00CB", "Euml"},    //    203 - Latin capital letter E with diaeresis
			{"\u00CC", "Igrave"},    //    204 - Latin capital letter I with grave
			{"\u00CD", "Iacute"},    //    205 - Latin capital letter I with acute
			{"\u00CE", "Icirc"},        //   206 - Latin capital letter I with circumflex
			{"\u00CF", "Iuml"},    //    207 - Latin capital letter I with diaeresis
			{"\u00D0", "ETH"},        // 208 - Latin capital letter ETH
			{"\u00D1", "Ntilde"},    //    209 - Latin capital letter N with tilde
			{"\u00D2", "Ograve"},    //    210 - Latin capital letter O with grave
			{"\u00D3", "Oacute"},    //    211 - Latin capital letter O with acute
			{"\u00D4", "Ocirc"},    //    212 - Latin capital letter O with circumflex
			{"\u00D5", "Otilde"},    //    213 - Latin capital letter O with tilde
			{"\u00D6", "Ouml"},        //   214 - Latin capital letter O with diaeresis
			{"\u00D7", "times"},    //    215 - multiplication sign
			{"\u00D8", "Oslash"},        //    216    - Latin capital letter O with stroke
			//                                                     = Latin capital letter O slash
			{"\u00D9", "Ugrave"},    //    217    - Latin capital letter U with grave
			{"\u00DA", "Uacute"},    //    218 - Latin capital letter U with acute
			{"\u00DB", "Ucirc"},    //    219 - Latin capital letter U with circumflex
			{"\u00DC", "Uuml"},    //    220 - Latin capital letter U with diaeresis
			{"\u00DD", "Yacute"},    //    221    - Latin capital letter Y with acute
			{"\u00DE", "THORN"},    //    222 - Latin capital letter THORN
			{"\u00DF", "szlig"},    //    223 - Latin small letter sharp s = ess-zed
			{"\u00E0", "agrave"},    //    224 - Latin small letter a with grave
			//                                                 = Latin small letter a grave
			{"\u00E1", "aacute"},    //    225 - Latin small letter a with acute
			{"\u00E2", "acirc"},    //    226 - Latin small letter a with circumflex
			{"\u00E3", "atilde"},    //    227 - Latin small letter a with tilde
			{"\u00E4", "auml"},    //    228 - Latin small letter a with diaeresis
			{"\u00E5", "aring"},    //    229 - Latin small letter a with ring above
			//                                                 = Latin small letter a ring
			{"\u00E6", "aelig"},    //    230 - Latin small letter ae
			//                                                 = Latin small ligature ae
			{"\u00E7", "ccedil"},    //    231 - Latin small letter c with cedilla
			{"\u00E8", "egrave"},    //    232 - Latin small letter e with grave
			{"\u00E9", "eacute"},    //    233 - Latin small letter e with acute
			{"\u00EA", "ecirc"},        //    234    - Latin small letter e with circumflex
			{"\u00EB", "euml"},    //    235 - Latin small letter e with diaeresis
			{"\u00EC", "igrave"},    //    236 - Latin small letter i with grave
			{"\u00ED", "iacute"},    //    237 - Latin small letter i with acute
			{"\u00EE", "icirc"},    //    238 - Latin small letter i with circumflex
			{"\u00EF", "iuml"},    //    239 - Latin small letter i with diaeresis
			{"\u00F0", "eth"},        // 240 - Latin small letter eth
			{"\u00F1", "ntilde"},    //    241 - Latin small letter n with tilde
			{"\u00F2", "ograve"},    //    242    - Latin small letter o with grave
			{"\u00F3", "oacute"},    //    243 - Latin small letter o with acute
			{"\u00F4", "ocirc"},    //    244 - Latin small letter o with circumflex
			{"\u00F5", "otilde"},    //    245 - Latin small letter o with tilde
			{"\u00F6", "ouml"},    //    246    - Latin small letter o with diaeresis
			{"\u00F7", "divide"},    //    247 - division sign
			{"\u00F8", "oslash"},        //    248    - Latin small letter o with stroke,
			//                                                     = Latin small letter o slash
			{"\u00F9", "ugrave"},    //    249 - Latin small letter u with grave
			{"\u00FA", "uacute"},    //    250 - Latin small letter u with acute
			{"\u00FB", "ucirc"},    //    251 - Latin small letter u with circumflex
			{"\u00FC", "uuml"},    //    252 - Latin small letter u with diaeresis
			{"\u00FD", "yacute"},    //    253 - Latin small letter y with acute
			{"\u00FE", "thorn"},    //    254 - Latin small letter thorn
			{"\u00FF", "yuml"}        // 255 - Latin small letter y with diaeresis
	};

	/**
	 * Maps entity name to character string, for example "amp" to "&" and "lt" to "<". Keys are
	 * exact and case-sensitive, so get("AMP") returns null and get("Eacute") differs from
	 * get("eacute"); callers must strip "&" and ";" first, since "amp;" is not a key.
	 */
	public static final HashMap<String, String> entityByName = new HashMap<String, String>();

	static {
		// Reads ENTITIES by simple name, so this block has to stay below that declaration; Java
		// rejects such a read placed before it.
		final int l = ENTITIES.length;
		for (int i = 0; i < l; i++) {
			final String[] e = ENTITIES[i];
			// Index 1 becomes the key and index 0 the value. A later row with the same name would
			// overwrite an earlier one; with the names as listed all 100 are distinct, so the map
			// ends with 100 entries.
			entityByName.put(e[1], e[0]);
		}
	}

	/**
	 * Indexing with a value from 0 to 15 gives its hexadecimal digit: HEX_UPPER[10] is 'A' and
	 * HEX_UPPER[15] is 'F'. A byte split into two nibbles, such as 0x3C, indexes 3 and 12 to give
	 * '3' then 'C'. Indexes outside 0 to 15 throw ArrayIndexOutOfBoundsException.
	 */
	public static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
	/**
	 * Lower-case counterpart with the same indexing: 12 gives 'c' here and 'C' in HEX_UPPER.
	 */
	public static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

	/**
	 * True for null and for the empty string only; whitespace is not trimmed, so " " gives false.
	 * Checking null first keeps isEmpty from being called on a null reference.
	 */
	public static boolean isNullOrEmpty(final String value) {
		return value == null || value.isEmpty();
	}
}
