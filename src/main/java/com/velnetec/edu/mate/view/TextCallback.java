/*
 * Callback that receives text; onText does nothing unless overridden.
 */
package com.velnetec.edu.mate.view;

public class TextCallback {
    public void onText(String text){}
}
