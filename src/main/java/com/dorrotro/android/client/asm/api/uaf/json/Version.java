/*
 * Holds a major.minor version pair with Gson-exposed fields and compares, orders and hashes
 * versions by value. equals relies on compareTo, and hashCode relies on the "major.minor" text
 * from toString, so equal versions hash alike.
 */
package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.Logger;

public class Version implements Comparable<Version> {
    private static final String TAG = Version.class.getSimpleName();

    @Expose
    public final Short major;

    @Expose
    public final Short minor;

    public Version() {
        this.major = null;
        this.minor = null;
    }

    public Version(short major, short minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && this.compareTo((Version)obj) == 0;
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }


    public boolean isValid() {
        if(major != null && minor != null) {
            return true;
        } else {
            Logger.e(TAG, "Major or minor version is incorrect.");
            return false;
        }
    }


    @Override
    public String toString() {
        return ""+major+"."+minor;
    }

    /**
     * When the majors are equal the minor difference decides, so 1.2 against 1.0 gives 2. The
     * Short operands unbox to int, so the difference cannot overflow.
     */
    @Override
    public int compareTo(Version another) {
        if(major.equals(another.major)){
            return minor - another.minor;
        }
        return major - another.major;
    }
}
