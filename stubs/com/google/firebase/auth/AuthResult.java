package com.google.firebase.auth;

/**
 * Stand-in for Firebase's AuthResult (see FirebaseAuth).
 */
public interface AuthResult {
    FirebaseUser getUser();
}
