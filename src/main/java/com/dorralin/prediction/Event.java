package com.dorralin.prediction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A score event: callers subscribe by adding a listener to getSubscribers(), and the predictor
 * hands each event to every listener in order. Listeners belong to the running program and are not
 * serialized.
 */
public class Event<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient Collection<Consumer<T>> subscribers = new CopyOnWriteArrayList<>();

    public Collection<Consumer<T>> getSubscribers() {
        return subscribers;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        subscribers = new CopyOnWriteArrayList<>();
    }
}
