// Stand-in for the Firebase Auth SDK's AuthResult: the result of a successful sign-in of the Auth stand-in.
package com.google.firebase.auth;

/**
 * There is no getUser() here, unlike the SDK's AuthResult.
 */
public interface AuthResult {
}
