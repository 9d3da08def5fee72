/*
 * Column names of the tankstellen table, which TankstelleTbl uses by implementing this interface.
 */
package com.garbenia.carcosts.db;

public interface TankstelleCols {
    String ID = "_id";
    String TAST_NAME = "name";
    String DISPLAY = "display";
    String ORT = "ort";
    String LAENGE = "laenge";
    String BREITE = "breite";
    String PLH0 = "plh0";
    String PLH1 = "plh1";
    String PLH2 = "plh2";
}
