/*
 * Holds one contact's name, number, picture and integer type. The fields are set only by the
 * constructors and read through getters, and no setters exist.
 */
package com.evvotec.contact;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class Contact implements Serializable {

    private String mName;
    private String mNumber;
    private Drawable mDrawable;
    private int mType;

    public Contact(String name, String number, Drawable drawable, int type) {
        mName = name;
        mType = type;
        mNumber = number;
        mDrawable = drawable;
    }

    /**
     * Leaves number and drawable null, so getmNumber and getmDrawable return null for contacts
     * built this way.
     */
    public Contact(String name, int type) {
        mName = name;
        mType = type;
    }

    /**
     * Type is never assigned here, so getmType returns the int default of 0.
     */
    public Contact(String name, String number, Drawable drawable) {
        mName = name;
        mNumber = number;
        mDrawable = drawable;
    }

    public String getmName() {
        return mName;
    }

    public String getmNumber() {
        return mNumber;
    }

    public Drawable getmDrawable() {
        return mDrawable;
    }

    public int getmType() {
        return mType;
    }
}
