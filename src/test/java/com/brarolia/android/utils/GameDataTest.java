/*
 * Checks GameData's fixed number sets: the size and uniqueness of the ank, jodi and pana lists,
 * the order of digits inside each pana with 0 ranked after 9, the red jodi pairs, and the
 * motor-number generator, which keeps only the panas built from a typed string of digits.
 */
package com.brarolia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class GameDataTest {

    @Test
    public void setSizesAndNoDuplicates() {
        assertEquals(10, GameData.getSingleAnk().size());
        assertEquals(100, GameData.getJodi().size());
        assertEquals(120, GameData.getSinglePana().size());
        assertEquals(90, GameData.getDoublePana().size());
        assertEquals(10, GameData.getTriplePana().size());
        // Single, double and triple panas give 120+90+10=220, and the HashSet shows that none
        // repeat across them.
        assertEquals(220, new HashSet<>(GameData.getAllPatti()).size());
        assertTrue(GameData.getJodi().contains("06"));
    }

    @Test
    public void panasAscendWithZeroRankedLast() {
        assertTrue(GameData.getSinglePana().containsAll(Arrays.asList("120", "128", "890", "123")));
        // Digits within a pana ascend with 0 counted as the highest, so the digits 0, 1, 2 are
        // written 120 and 0, 5, 5 are written 550.
        assertFalse(GameData.getSinglePana().contains("012"));
        assertTrue(GameData.getDoublePana().containsAll(Arrays.asList("550", "100", "118", "224")));
        assertFalse(GameData.getDoublePana().contains("055"));
        assertTrue(GameData.getTriplePana().containsAll(Arrays.asList("000", "555")));
    }

    @Test
    public void redJodiAreTwinsAndFiveApart() {
        ArrayList<String> red = GameData.getRedJodi();
        // Twenty pairs: ten twins, 00 to 99, and ten whose digits differ by five in both orders,
        // such as 05 and 50 or 27 and 72.
        assertEquals(20, red.size());
        assertTrue(red.containsAll(Arrays.asList("00", "99", "05", "50", "49", "94", "27")));
        assertFalse(red.contains("12"));
    }

    @Test
    public void motorNumbersUseOnlyTheGivenDigits() {
        // From the digits 1234, only the four single panas made from them appear, in the pana
        // list's own order.
        assertEquals(Arrays.asList("123", "124", "134", "234"), GameData.generateMotorNumbers("1234", GameData.getSinglePana()));
        // 0 first in the digits, as the motor screens sort them; the panas keep 0 last
        assertEquals(Arrays.asList("112", "110", "122", "100", "220", "200"), GameData.generateMotorNumbers("012", GameData.getDoublePana()));
    }
}
