package com.valrofen.android.events;

/**
 * This event broadcasts to tell the app to terminate.
 */

public class CloseAppEvent {
}
