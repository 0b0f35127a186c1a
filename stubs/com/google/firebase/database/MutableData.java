package com.google.firebase.database;

/**
 * Stand-in for Firebase's MutableData (see FirebaseDatabase): the value a transaction reads and
 * sets.
 */
public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return DataSnapshot.copy(value);
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
