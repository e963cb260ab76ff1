// Stand-in for Firebase Realtime Database's DatabaseError (a Google service that can't be had
// here). The in-memory tree has no rules and no network, so nothing cancels a read: no error is
// made today, and onCancelled is never called.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
