/*
 * Callback that receives the new value whenever something is toggled.
 */
package com.gmail.aosoan.ciisaa.ui.widget;

public interface ToggleListener
{
    void onToggle(boolean toggleValue);
}
