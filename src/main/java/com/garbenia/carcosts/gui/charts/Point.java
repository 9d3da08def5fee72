package com.garbenia.carcosts.gui.charts;

/**
 * Einfacher Punkt mit x- und y-Koordinate
 */
class Point {
    /**
     * Float coordinates; toString gives, for example, "1.5, 2.0".
     */
    float x, y;

    @Override
    public String toString() {
        return x + ", " + y;
    }
}
