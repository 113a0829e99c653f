// Stand-in for Firebase Auth (a sign-in service): the result of a sign-in; the app reads nothing of it.
package com.google.firebase.auth;

public class AuthResult {
}
