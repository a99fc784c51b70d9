/*
 * Callback taking one string; the boxed Void return forces implementations to return null.
 */
package com.peltevan.mylogin;

public interface GetResponse {
    Void getData(String string);
}
