/*
 * Callbacks that an element receives when its screen is shown or hidden.
 */
package com.talbevan.uclient.ui;

public interface Activatable {

    void onShow();
    void onHide();
    
}
