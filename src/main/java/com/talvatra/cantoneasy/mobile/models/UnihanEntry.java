/*
 * Adds a Cangjie code to DefinitionInfo; its setter returns UnihanEntry.
 */
package com.talvatra.cantoneasy.mobile.models;

public class UnihanEntry extends DefinitionInfo {

    public String cangjie;

    public UnihanEntry setCangjie(String cangjie) {
        this.cangjie = cangjie;
        return this;
    }
}
