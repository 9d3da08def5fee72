/*
 * Holds one resolved period choice: its key, a custom millisecond range where 0 means open, its
 * spinner position, and the index-aligned key and label lists.
 */
package com.garbenia.carcosts.common;

import java.util.ArrayList;

public class ZeitraumParam {

    public boolean isSet = false;
    public String period = Zeitraum.P_ALL;  // P_ALL, P_CUSTOM, 12m, 6m, 3m, curMonth. lastMonth, ...
    public long msFrom = 0;
    public long msTo = 0;
    public int selectedPosition = 0;
    public ArrayList<String> zeitraumAnzeige = new ArrayList<>();
    public ArrayList<String> zeitraumAnzeigeVerlauf = new ArrayList<>();
    public ArrayList<String> zeitraumWerte = new ArrayList<>();

}
