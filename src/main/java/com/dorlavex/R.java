package com.dorlavex;

public final class R {
    private R() {
    }
}
