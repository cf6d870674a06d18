/*
 * Named overlay modes, each carrying an integer code given in its constructor.
 */
package com.velnetec.edu.mate.view;

public enum OverlayMode {

    None(0),
    Own(1),
    OwnTow(12),
    Tow(2),
    Three(3);

    private int code;

    OverlayMode(int code) {
        this.code = code;
    }
}
