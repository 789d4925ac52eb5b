/*
 * Event carrying its sender plus a flag telling whether an update completed.
 */
package com.zennora.dayeapp.EventBus;

public class UpdateCompleteEvent extends Event {
    public boolean complate;
    public UpdateCompleteEvent(Object source,boolean complate) {
        super(source);
        this.complate=complate;
    }
}
