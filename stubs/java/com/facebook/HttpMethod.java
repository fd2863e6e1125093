/*
 * Stand-in for Facebook SDK 3's HttpMethod (the SDK is not served here): how a Graph request is sent.
 */
package com.facebook;

public enum HttpMethod {
    POST
}
