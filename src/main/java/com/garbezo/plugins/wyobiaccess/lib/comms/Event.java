package com.garbezo.plugins.wyobiaccess.lib.comms;

/**
 * Wraps one value posted to a LiveData, so that each post reaches its observers as a new object.
 */
public class Event<T> {
    private final T mContent;

    /**
     * The content may be null and is returned exactly as given.
     */
    public Event(T content) {
        mContent = content;
    }

    public T getContent() {
        return mContent;
    }
}
