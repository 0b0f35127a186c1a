/*
 * Holds one photo record (key, name, full-size and thumbnail URLs, email, client, visibility, user
 * name and comment) and carries it between Android components as a Parcelable. Each constructor
 * fills the fields it is not given with empty strings and sets visible to true, so fields not
 * passed in never start as null. The setters differ in which input they refuse. writeToParcel and
 * the private Parcel constructor must keep the same field order for a round trip to rebuild the
 * same values.
 */
package com.teltavik.gallerylib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoDBItem implements Parcelable
{
    private String key;
    private String name;
    private String photoUrl;
    private String thumbUrl;
    private String email;
    private String client;
    private boolean visible;
    private String userName;
    private String comment;

    public PhotoDBItem()
    {
        this.key = "";
        this.name = "";
        this.photoUrl = "";
        this.thumbUrl = "";
        this.email = "";
        this.client = "";
        this.visible = true;
        this.userName = "";
        this.comment = "";
    }

    public PhotoDBItem(String name, String url, String thumb)
    {
        this.key = "";
        this.name = name;
        this.photoUrl = url;
        this.thumbUrl = thumb;
        this.email = "";
        this.client = "";
        this.visible = true;
        this.userName = "";
        this.comment = "";
    }

    public PhotoDBItem(String key, String name, String url, String thumb)
    {
        this.key = key;
        this.name = name;
        this.photoUrl = url;
        this.thumbUrl = thumb;
        this.email = "";
        this.client = "";
        this.visible = true;
        this.userName = "";
        this.comment = "";
    }

    public PhotoDBItem(String key, String name, String url, String thumb, String email)
    {
        this.key = key;
        this.name = name;
        this.photoUrl = url;
        this.thumbUrl = thumb;
        this.email = email;
        this.client = "";
        this.visible = true;
        this.userName = "";
        this.comment = "";
    }

    /**
     * Here client comes before email, the reverse of the seven-argument constructor below, so a
     * caller switching between the two must swap those arguments.
     */
    public PhotoDBItem(String key, String name, String url, String thumb, String client, String email)
    {
        this.key = key;
        this.name = name;
        this.photoUrl = url;
        this.thumbUrl = thumb;
        this.email = email;
        this.client = client;
        this.visible = true;
        this.userName = "";
        this.comment = "";
    }

    public PhotoDBItem(String key, String name, String url, String thumb, String email, String client, boolean visible)
    {
        this.key = key;
        this.name = name;
        this.photoUrl = url;
        this.thumbUrl = thumb;
        this.email = email;
        this.client = client;
        this.visible = visible;
        this.userName = "";
        this.comment = "";
    }

    public String getName() { return this.name; }

    public void setName(String name)
    {
        // Null or empty input is ignored, so name, photoUrl, thumbUrl and key can be changed
        // through their setters but never cleared back to "".
        if(name == null || name.isEmpty()) { return; }
        this.name = name;
    }

    public String getPhotoUrl() { return this.photoUrl; }

    public void setPhotoUrl(String url)
    {
        if(url == null || url.isEmpty()) { return; }
        this.photoUrl = url;
    }

    public String getThumbUrl() { return  this.thumbUrl; }

    public void setThumbUrl(String url)
    {
        if(url == null || url.isEmpty()) { return; }
        this.thumbUrl = url;
    }

    public String getKey() { return this.key; }

    public void setKey(String key)
    {
        if(key == null || key.isEmpty()) { return; }
        this.key = key;
    }

    public String getEmail() { return this.email; }

    public void setEmail(String email)
    {
        // Only null is rejected here, so email (and client below) can be cleared to "".
        if(email == null) { return; }
        this.email = email;
    }

    public String getClient() { return this.client; }

    public void setClient(String client)
    {
        if(client == null) { return; }
        this.client = client;
    }

    public boolean isVisible() { return this.visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public String getUserName() { return this.userName; }

    /**
     * There is no check at all: userName and comment accept null, and a null is written to a
     * parcel and read back as null.
     */
    public void setUserName(String userName) { this.userName = userName; }

    public String getComment() { return this.comment; }

    public void setComment(String comment) { this.comment = comment; }

    // Parcelable functions are below

    public static final Parcelable.Creator<PhotoDBItem> CREATOR = new Parcelable.Creator<PhotoDBItem>()
    {
        // Android calls this through CREATOR to rebuild an item from a parcel, for example when a
        // receiver reads a Parcelable extra from a Bundle.
        @Override
        public PhotoDBItem createFromParcel(Parcel source) {
            return new PhotoDBItem(source);
        }

        @Override
        public PhotoDBItem[] newArray(int size)
        {
            return new PhotoDBItem[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order is the parcel format. The private constructor reads the same nine
        // strings in the same order, so a field added or moved here must be added or moved there
        // at the same position.
        dest.writeString(this.key);
        dest.writeString(this.name);
        dest.writeString(this.photoUrl);
        dest.writeString(this.thumbUrl);
        dest.writeString(this.email);
        dest.writeString(this.client);
        // The boolean travels as a one-letter string.
        if(this.visible) { dest.writeString("t"); }
        else { dest.writeString("f"); }
        dest.writeString(this.userName);
        dest.writeString(this.comment);
    }

    private PhotoDBItem(Parcel parcel)
    {
        this.key = parcel.readString();
        this.name = parcel.readString();
        this.photoUrl = parcel.readString();
        this.thumbUrl = parcel.readString();
        this.email = parcel.readString();
        this.client = parcel.readString();
        // The flag is lowercased and then matched against the whole pattern "t": "t" or "T" gives
        // true, and "f" or any other string gives false.
        String visibleFlag = parcel.readString().toLowerCase();
        if(visibleFlag.matches("t")) { this.visible = true; }
        else { this.visible = false; }
        this.userName = parcel.readString();
        this.comment = parcel.readString();
    }
}
