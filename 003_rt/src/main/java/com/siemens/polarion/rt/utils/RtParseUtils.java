/*
 * Normalizes text by turning each character from a fixed set of Unicode space characters into a
 * plain ASCII space. The length and all other characters are left unchanged.
 */
package com.siemens.polarion.rt.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RtParseUtils {

  private final static Set<Character> unicodeSpaceCharacters = new HashSet<>(Arrays.asList(
      '\u00A0',
      '\u180E',
      '\u2000',
      '\u2001',
      '\u2002',
      '\u2003',
      '\u2004',
      '\u2005',
      '\u2006',
      '\u2007',
      '\u2008',
      '\u2009',
      '\u200A',
      '\u200B',
      '\u202F',
      '\u205F',
      '\u3000',
      '\uFEFF'
  ));

  @NotNull
  public static String replaceSpaceChars(@NotNull String text) {
    char[] textChars = text.toCharArray();
    // Each replacement swaps one char for one char, so every position in the result matches the
    // same position in the input.
    for (int i = 0; i < textChars.length; i++) {
      if (unicodeSpaceCharacters.contains(textChars[i])) {
        textChars[i] = ' ';
      }
    }
    return new String (textChars);
  }
}
