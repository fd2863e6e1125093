package com.valrofen.android.events;

/**
 * Holds no data; its type alone reports a sign-out.
 */
public class SignOutEvent {
    public SignOutEvent(){

    }
}
