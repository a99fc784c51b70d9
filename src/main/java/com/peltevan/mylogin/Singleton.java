/*
 * Keeps two strings in one lazily created shared instance: getInstance builds it on the first call
 * and returns the same object afterwards, with gblStr starting as "Unknown" and regStr as empty.
 */
package com.peltevan.mylogin;

public class Singleton {

    private static Singleton mInstance = null;

    private String gblStr = "Unknown";

    private String regStr = "";

    private Singleton() {}

    public static Singleton getInstance() {
        if (mInstance == null) {
            mInstance = new Singleton();
        }
        return mInstance;
    }

    public String getGblStr() {
        return this.gblStr;
    }

    public void setGblStr(String s) {
        this.gblStr = s;
    }

    public String getRegStr() {
        return this.regStr;
    }

    public void setRegStr(String s) {
        this.regStr = s;
    }
}
