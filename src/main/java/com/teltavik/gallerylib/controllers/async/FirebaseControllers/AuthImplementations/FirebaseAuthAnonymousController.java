/*
 * Starts an anonymous sign-in and reports its result to the observers once Firebase completes the
 * task, which happens after signIn has already returned.
 */
package com.teltavik.gallerylib.controllers.async.FirebaseControllers.AuthImplementations;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;

/**
 * Signs in anonymously. Observers get the new uid on success, or the exception on failure.
 */
public class FirebaseAuthAnonymousController extends FirebaseAuthAbstractController {

    @Override
    public void signIn() {
        auth.signInAnonymously()
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        // The uid string is the only data item passed to notifySuccess.
                        notifyObserversSuccess(authResult.getUser().getUid());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The exception is handed on as the only data item, so observers can tell
                        // why the sign-in failed.
                        notifyObserversFailure(e);
                    }
                });
    }
}
