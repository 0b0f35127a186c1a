package com.teltavik.gallerylib.controllers.async;

/**
 * A controller whose asynchronous results go to its registered observers.
 */
public interface IAsyncTaskSubject {

    void registerControllerObserver(IAsyncTaskObserver observer);

    void unregisterControllerObserver(IAsyncTaskObserver observer);

    void notifyObserversSuccess(Object... data);

    void notifyObserversFailure(Object... data);

    void notifyObserversChange(Object... data);
}
