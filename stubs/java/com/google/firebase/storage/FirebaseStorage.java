/*
 * Stand-in for Firebase Storage (not served by any registry here). Each bucket is a folder under
 * the folder named by the system property "firebase.storage.dir" (default stubs/firebase), and
 * each object a file in it.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private final File bucket;

    private FirebaseStorage(File bucket) {
        this.bucket = bucket;
    }

    /** url is "gs://" + bucket name. */
    public static FirebaseStorage getInstance(String url) {
        File root = new File(System.getProperty("firebase.storage.dir", "stubs/firebase"));
        return new FirebaseStorage(new File(root, url.replaceFirst("^gs://", "")));
    }

    public StorageReference getReference() {
        return new StorageReference(bucket);
    }
}
