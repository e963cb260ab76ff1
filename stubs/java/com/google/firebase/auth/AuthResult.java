// Stand-in for Firebase Authentication's AuthResult (a Google service that can't be had here):
// the result of a sign-up or sign-in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
