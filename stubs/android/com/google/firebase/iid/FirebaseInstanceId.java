// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: there is no Firebase
// project here, so there is no instance id to delete.
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Blocking in the library (not for the main thread); here it has nothing to do. */
    public void deleteInstanceId() throws IOException {
    }
}
