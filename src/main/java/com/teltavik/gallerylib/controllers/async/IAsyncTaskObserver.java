package com.teltavik.gallerylib.controllers.async;

/**
 * Receives the outcome of a controller's asynchronous work. What the data holds depends on the
 * controller that reports it.
 */
public interface IAsyncTaskObserver {

    void notifySuccess(Object... data);

    void notifyFailure(Object... data);

    void notifyChange(Object... data);
}
