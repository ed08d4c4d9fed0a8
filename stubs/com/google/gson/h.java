/*
 * Stand-in for the host's obfuscated Gson: f(Object) is toJson, handed on to real Gson.
 */
package com.google.gson;

public final class h {
    private final Gson gson = new Gson();

    public String f(Object value) {
        return gson.toJson(value);
    }
}
