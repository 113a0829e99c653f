// Stand-in for Firebase Storage: references only, as the app calls nothing more.
package com.google.firebase.storage;

public class FirebaseStorage {
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(url);
    }
}
