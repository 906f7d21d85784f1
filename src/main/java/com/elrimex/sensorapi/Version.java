package com.elrimex.sensorapi;

public final class Version
{
    private static final String EMPTY_STRING = "";

    private static final String Major    = "1";
    private static final String Minor    = "0";
    private static final String Revision = "1";
             static final String Build    = "10";

    static String getLibVersion(){
        return Major + "." + Minor + "." + Revision + '.' + Build;
    }
}
