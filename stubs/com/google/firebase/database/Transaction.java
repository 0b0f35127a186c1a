package com.google.firebase.database;

/**
 * Stand-in for Firebase's Transaction (see FirebaseDatabase and DatabaseReference.runTransaction).
 */
public class Transaction {

    private Transaction() {
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }

    /**
     * Firebase also offers Transaction.abort(); this stub has only success, so every handler
     * result is written.
     */
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }
}
