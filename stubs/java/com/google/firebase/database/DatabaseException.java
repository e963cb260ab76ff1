// Stand-in for Firebase Realtime Database's DatabaseException (a Google service that can't be
// had here): a failed database operation.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
