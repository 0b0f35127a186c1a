/*
 * Resolves a Firebase Storage reference from a root URL and keeps the observers that subclasses
 * report upload results to. Subclasses implement upload and call the notify methods, which pass
 * the same arguments to every registered observer in the order they registered.
 */
package com.teltavik.gallerylib.controllers.async.FirebaseControllers.StorageImplementations;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.teltavik.gallerylib.controllers.async.IAsyncTaskObserver;
import com.teltavik.gallerylib.controllers.async.IAsyncTaskSubject;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseStorageAbstractController implements IAsyncTaskSubject {
    protected FirebaseStorage storage;
    protected StorageReference storageRef;
    protected List<IAsyncTaskObserver> observers;

    public FirebaseStorageAbstractController(String rootLink){
        storage = FirebaseStorage.getInstance();
        // The library throws IllegalArgumentException if rootLink is not a valid storage URL.
        storageRef = storage.getReferenceFromUrl(rootLink);
        observers = new ArrayList<>();

    }

    /**
     * Subclasses choose which payload types they accept.
     */
    abstract public void upload(Object dataToUpload);

    /**
     * Observer methods
     */

    @Override
    public void registerControllerObserver(IAsyncTaskObserver observer) {
        // Null observers are skipped, so the notify loops never meet one; duplicates are kept, so
        // an observer added twice is notified twice.
        if(observer != null){
            this.observers.add(observer);
        }
    }

    @Override
    public void unregisterControllerObserver(IAsyncTaskObserver observer) {
        if(observer != null){
            this.observers.remove(observer);
        }
    }

    @Override
    public void notifyObserversSuccess(Object... data) {
        // An observer that registers or unregisters from inside its callback makes this ArrayList
        // iteration throw ConcurrentModificationException.
        for(IAsyncTaskObserver observer: observers){
            observer.notifySuccess(data);
        }
    }

    @Override
    public void notifyObserversFailure(Object... data) {
        for(IAsyncTaskObserver observer: observers){
            observer.notifyFailure(data);
        }
    }

    @Override
    public void notifyObserversChange(Object... data) {
        for (IAsyncTaskObserver observer: observers) {
            observer.notifyChange(data);
        }
    }
}
