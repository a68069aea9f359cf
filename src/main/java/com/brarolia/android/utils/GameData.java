package com.brarolia.android.utils;

import java.util.ArrayList;

/**
 * Number sets of the games. Panas are written with their digits ascending and 0 counted as ten,
 * so "012" is "120" and "055" is "550". Every call returns a fresh list.
 */
public class GameData {

    public static ArrayList<String> getSingleAnk() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i <= 9; i++) list.add(String.valueOf(i));
        return list;
    }

    public static ArrayList<String> getJodi() {
        ArrayList<String> list = new ArrayList<>();
        // Two digits with a leading zero: 7 becomes "07".
        for (int i = 0; i <= 99; i++) list.add(String.format(java.util.Locale.US, "%02d", i));
        return list;
    }

    /**
     * Jodis of two equal digits or of two digits five apart (05, 16, ...), as the charts mark red.
     */
    public static ArrayList<String> getRedJodi() {
        ArrayList<String> list = new ArrayList<>();
        for (String j : getJodi()) {
            int a = j.charAt(0) - '0';
            int b = j.charAt(1) - '0';
            // (a + 5) % 10 wraps around, so 7 pairs with 2 to give "72". Ten equal-digit jodis and
            // ten five-apart jodis make 20.
            if (a == b || (a + 5) % 10 == b) list.add(j);
        }
        return list;
    }

    public static ArrayList<String> getSinglePana() {
        return panas(3);
    }

    public static ArrayList<String> getDoublePana() {
        return panas(2);
    }

    public static ArrayList<String> getTriplePana() {
        return panas(1);
    }

    /**
     * 120 single, 90 double and 10 triple panas, 220 in all, in that order.
     */
    public static ArrayList<String> getAllPatti() {
        ArrayList<String> list = getSinglePana();
        list.addAll(getDoublePana());
        list.addAll(getTriplePana());
        return list;
    }

    /**
     * The panas of source made only of the given digits, in source order.
     */
    public static ArrayList<String> generateMotorNumbers(String digits, ArrayList<String> source) {
        ArrayList<String> list = new ArrayList<>();
        for (String p : source) {
            boolean ok = true;
            for (char c : p.toCharArray()) {
                // Every digit of the pana must be among the given ones. A repeated digit needs to
                // appear in digits only once.
                if (digits.indexOf(c) < 0) ok = false;
            }
            if (ok) list.add(p);
        }
        return list;
    }

    // Panas with the given number of distinct digits; ranks 1..10 stand for the digits 1..9, 0.
    private static ArrayList<String> panas(int distinct) {
        ArrayList<String> list = new ArrayList<>();
        // b starts at a and c at b, so each pana appears once with non-decreasing ranks. a % 10
        // turns rank 10 into 0, so ranks 1, 2, 10 give "120".
        for (int a = 1; a <= 10; a++) {
            for (int b = a; b <= 10; b++) {
                for (int c = b; c <= 10; c++) {
                    // Counts the digit changes along a, b, c: ranks 1, 1, 2 give 2 distinct.
                    int n = 1 + (b != a ? 1 : 0) + (c != b ? 1 : 0);
                    if (n == distinct) list.add("" + a % 10 + b % 10 + c % 10);
                }
            }
        }
        return list;
    }
}
