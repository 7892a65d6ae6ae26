/*
 * Database kinds whose toString returns the label given to each constant.
 */
package com.CaldaRix.dbmaestroteamwork;

enum DbType {
    Oracle("Oracle"),
    SQL("SQL");

    private String s;

    private DbType(String str) {
        s = str;
    }

    @Override
    public String toString() {
        return s;
    }
}
