/*
 * Plain holder of four package-visible float fields, with no behavior.
 */
package com.garbenia.carcosts.gui.charts;

class CarNameArea {
    float h;
    float w;
    float x;
    float y;
}
