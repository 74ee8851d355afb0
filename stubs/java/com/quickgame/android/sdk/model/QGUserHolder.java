// Stand-in for the QuickGame SDK's QGUserHolder, which cannot be had here: carries the login
// state code (1 means signed in).
package com.quickgame.android.sdk.model;

public class QGUserHolder {
    private final int stateCode;

    public QGUserHolder(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStateCode() {
        return stateCode;
    }
}
