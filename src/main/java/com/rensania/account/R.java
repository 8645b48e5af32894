package com.rensania.account;

public final class R {
    private R() {}
}
