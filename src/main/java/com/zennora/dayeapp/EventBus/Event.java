/*
 * Base event that remembers its sender; isFromMySelf compares by identity, not equals.
 */
package com.zennora.dayeapp.EventBus;

public class Event {
    private Object mSource;

    public Event(Object source) {
        this.mSource = source;
    }

    public boolean isFromMySelf(Object o){
        return o==mSource;
    }

}
