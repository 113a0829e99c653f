// Stand-in for Firebase Realtime Database: the in-memory tree never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
}
