// Stand-in for Firebase Authentication's AuthResult (a Google service that can't be had here):
// the result of a sign-up or sign-in; the app only waits for it (the user is getCurrentUser()).
package com.google.firebase.auth;

public interface AuthResult {
}
