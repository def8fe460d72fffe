/*
 * Converts between integers and Hebrew letter numerals, where each letter stands for one fixed
 * value from 1 to 400 and a numeral's value is the sum of its letters. Both directions read two
 * static maps that are built together, lazily, on the first call.
 */
package com.quatatra.dafyomi.utils;

import java.util.HashMap;

public class GmaraUtils {
    private static HashMap<String, String> lettersToValues;
    private static HashMap<String, String> valuesToLetters;

    private static void buildDictionaries() {
        // Position i in letters pairs with position i in values, so both arrays must keep the same
        // length and order.
        String letters[] = {"א","ב","ג","ד","ה","ו","ז","ח","ט","י","כ","ל","מ","נ","ס","ע","פ","צ","ק","ר","ש","ת"};
        String values[] = {"1","2","3","4","5","6","7","8","9","10","20","30","40","50","60","70","80","90","100","200","300","400"};

        lettersToValues = new HashMap<>();
        valuesToLetters = new HashMap<>();

        for (int i = 0; i < letters.length; i++) {
            lettersToValues.put(letters[i], values[i]);
            valuesToLetters.put(values[i], letters[i]);
        }
    }

    public static String getLetterFromNumber(int num) {
        if (valuesToLetters == null) {
            buildDictionaries();
        }

        // These four values are returned directly, written as 9+6 and 9+7, with the letter for 100
        // in front for 115 and 116; every other number goes through the split below.
        if (num == 15) {
            return "טו";
        } else if (num == 115) {
            return "קטו";
        } else if (num == 16) {
            return "טז";
        } else if (num == 116) {
            return "קטז";
        } else {
            StringBuilder sb = new StringBuilder();

            // Example: 123 gives hundreds 100 for ק, then tens 23 splits into 20 for כ and units 3
            // for ג, so the result is קכג. A zero part has no map entry and adds nothing, and only
            // hundreds from 100 to 400 have a letter.
            int hundreds = num - (num % 100);
            String retLetter = valuesToLetters.get(String.format("%d", hundreds));
            if (retLetter != null) {
                sb.append(retLetter);
            }

            int tens = num % 100;
            int tensDivider = tens % 10;
            String retLetter2 = valuesToLetters.get(String.format("%d", (tens - tensDivider)));
            if (retLetter2 != null) {
                sb.append(retLetter2);
            }

            String retLetter3 = valuesToLetters.get(String.format("%d", tensDivider));
            if (retLetter3 != null) {
                sb.append(retLetter3);
            }

            return sb.toString();
        }
    }

    public static int getNumberFromLetters(String letters) {
        if (lettersToValues == null) {
            buildDictionaries();
        }

        int ret = 0;

        for (int i = 0; i < letters.length(); i++) {
            // Takes the single character at position i.
            String currLetter = letters.substring(i).substring(0, 1);
            String currValue = lettersToValues.get(currLetter);

            // The letter values are summed, so קכג gives 100+20+3 = 123 and טו gives 9+6 = 15. A
            // character missing from the map passes null to parseInt, which throws
            // NumberFormatException.
            ret += Integer.parseInt(currValue);
        }

        return ret;
    }
}
