/*
 * Stand-in for Firebase Auth, a sign-in service that is not served here. It sends no mail: a
 * sign-in link request succeeds for an address with text on both sides of one '@' and fails
 * otherwise, as a real play-services Task.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings actionCodeSettings) {
        // Limit -1 keeps trailing empty parts: "a@" and "a@b@c" both fail.
        String[] parts = email.split("@", -1);
        if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new IllegalArgumentException("The email address is badly formatted."));
    }
}
