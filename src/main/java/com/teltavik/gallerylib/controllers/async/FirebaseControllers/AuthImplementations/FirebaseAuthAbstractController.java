/*
 * Base for the sign-in controllers: it holds the shared FirebaseAuth instance and a list of
 * observers, and a subclass's signIn reports its outcome through notifyObserversSuccess or
 * notifyObserversFailure. Each of these calls every registered observer in registration order, so
 * an observer must be registered before the result arrives or it misses it.
 */
package com.teltavik.gallerylib.controllers.async.FirebaseControllers.AuthImplementations;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.teltavik.gallerylib.controllers.async.IAsyncTaskObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs the user in and tells its observers how that went.
 */
public abstract class FirebaseAuthAbstractController {
    protected FirebaseAuth auth;
    protected List<IAsyncTaskObserver> observers;

    public FirebaseAuthAbstractController() {
        auth = FirebaseAuth.getInstance();
        observers = new ArrayList<>();
    }

    /**
     * The signed-in user's uid, or null before anyone has signed in.
     */
    public static String getUid() {
        // Static, so it reads the signed-in user from the FirebaseAuth singleton without needing a
        // controller instance.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : user.getUid();
    }

    abstract public void signIn();

    public void registerControllerObserver(IAsyncTaskObserver observer) {
        // A null is skipped, so the notify loops never meet one; the same observer added twice is
        // notified twice.
        if(observer != null){
            this.observers.add(observer);
        }
    }

    public void notifyObserversSuccess(Object... data) {
        for(IAsyncTaskObserver observer: observers){
            observer.notifySuccess(data);
        }
    }

    public void notifyObserversFailure(Object... data) {
        for(IAsyncTaskObserver observer: observers){
            observer.notifyFailure(data);
        }
    }
}
