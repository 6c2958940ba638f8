/*
 * A Gson adapter that stores a Date as whole seconds since the epoch, shared as one null-safe
 * instance.
 */
package com.caldazo.officecommon.web.common;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Reads and writes a Date as the seconds since the Unix epoch.
 */
public final class UnixEpochDateTypeAdapter extends TypeAdapter<Date> {

    /**
     * nullSafe maps JSON null to a null Date and back, so read and write never get null.
     */
    private static final TypeAdapter<Date> INSTANCE = new UnixEpochDateTypeAdapter().nullSafe();

    private UnixEpochDateTypeAdapter() {
    }

    public static TypeAdapter<Date> getUnixEpochDateTypeAdapter() {
        return INSTANCE;
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        return new Date(in.nextLong() * 1000);
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        // Integer division drops the milliseconds. For example, 1500 ms is written as 1 and read
        // back as 1000 ms.
        out.value(value.getTime() / 1000);
    }
}
