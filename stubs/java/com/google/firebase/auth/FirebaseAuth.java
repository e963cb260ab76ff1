// Stand-in for Firebase Authentication (a Google service that can't be had here): accounts
// (email, password, uid) kept in memory for the whole process, and the signed-in user. Each call
// answers through a play-services Task that completes later on the main looper, as the network
// would. A run or test sees the addresses sent a password reset mail with getPasswordResetMails().
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final List<String> resetMails = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return later(() -> {
            if (users.containsKey(email)) {
                throw new Exception("The email address is already in use by another account.");
            }
            if (password.length() < 6) {
                throw new Exception("The given password is invalid."
                        + " [ Password should be at least 6 characters ]");
            }
            FirebaseUser user = new FirebaseUser(newUid());
            users.put(email, user);
            passwords.put(email, password);
            return signedIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return later(() -> {
            FirebaseUser user = knownUser(email);
            if (!passwords.get(email).equals(password)) {
                throw new Exception("The password is invalid or the user does not have a password.");
            }
            return signedIn(user);
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return later(() -> {
            knownUser(email);
            resetMails.add(email);
            return null;
        });
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** The addresses a password reset mail was sent to, oldest first (for a run or test). */
    public static List<String> getPasswordResetMails() {
        return new ArrayList<>(INSTANCE.resetMails);
    }

    private FirebaseUser knownUser(String email) throws Exception {
        FirebaseUser user = users.get(email);
        if (user == null) {
            throw new Exception("There is no user record corresponding to this identifier."
                    + " The user may have been deleted.");
        }
        return user;
    }

    private AuthResult signedIn(FirebaseUser user) {
        currentUser = user;
        return new AuthResult() {
        };
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }

    /** Runs the work later on the main looper and completes the task with its outcome. */
    private static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
