/*
 * Mower models, each holding a changeable partition flag that starts false.
 */
package com.zennora.dayeapp.MyActivity;

//割草机型号，带“有分区”属性
public enum MowerType {
    SIMPLE_VERSION_35(false),
    STANDARD_VERSION_35(false),
    STANDARD_VERSION_42(false),
    STANDARD_VERSION_WIFI_35(false),
    STANDARD_VERSION_ROLA(false),
    SIMPLE_VERSION_42(false);

    /**
     * Not final: setFen changes the enum constant itself, so every reference to that model sees
     * the new value.
     */
    boolean isFen;

    MowerType(boolean isFen) {
        this.isFen = isFen;
    }

    public boolean isFen() {
        return isFen;
    }

    public void setFen(boolean fen) {
        isFen = fen;
    }
}
