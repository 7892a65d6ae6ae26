package com.CaldaRix.dbmaestroteamwork;

enum db6Type {
    Oracle("Oracle"),
    SQL("SQL");

    private String value;

    private db6Type(String s) {
        value = s;
    }

    public String toString() {
        return value;
    }
}
