/*
 * Declares two package-private enums, each with Oracle and SQL constants whose toString returns
 * the constructor text; for example, SQL gives "SQL".
 */
package com.CaldaRix.dbmaestroteamwork;

enum DbmsType {
    Oracle("Oracle"), SQL("SQL");

    private String value;

    private DbmsType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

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
