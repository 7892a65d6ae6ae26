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
