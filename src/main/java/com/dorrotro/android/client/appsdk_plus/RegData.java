/*
 * A holder filled from a request's "regData" object, of which only authenticatorName is read.
 */
package com.dorrotro.android.client.appsdk_plus;

/**
 * What a registration update changes on the server.
 */
public class RegData {
    public String authenticatorName;
}
