/*
 * Plain holder whose fields are filled one screen at a time and carried between screens inside an
 * Intent as a Parcelable. writeToParcel flattens the six strings and then the two coordinates. The
 * Parcel constructor, reached through CREATOR when a screen calls getParcelableExtra, reads them
 * back in that same order. Getters and setters do no checking, so any field may still be null or
 * 0.0 when a later screen reads it.
 */
package com.landavo.base.v5.activity.user.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a new user enters across the sign-up screens, handed from one screen to the next.
 */
public class RegistrationInputsModel implements Parcelable {

    private String email;
    private String password;
    private String fullName;
    private String twoLetterRegionName;
    private String phoneNumber;
    private String verificationCode;
    private double latitude;
    private double longitude;

    /**
     * Starts with every string null and both coordinates 0.0; each screen fills in only what it
     * collects.
     */
    public RegistrationInputsModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding or moving a field on one side only shifts every later value; for example,
     * latitude would then take the bytes written for longitude.
     */
    protected RegistrationInputsModel(Parcel in) {
        email = in.readString();
        password = in.readString();
        fullName = in.readString();
        twoLetterRegionName = in.readString();
        phoneNumber = in.readString();
        verificationCode = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written as null and read back as null, so unset fields survive the
        // trip.
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(fullName);
        dest.writeString(twoLetterRegionName);
        dest.writeString(phoneNumber);
        dest.writeString(verificationCode);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        // 0 because the model holds no file descriptors.
        return 0;
    }

    /**
     * Android looks this public static field up by the name CREATOR to rebuild the model from a
     * Parcel; newArray only sizes an empty array.
     */
    public static final Creator<RegistrationInputsModel> CREATOR = new Creator<RegistrationInputsModel>() {
        @Override
        public RegistrationInputsModel createFromParcel(Parcel in) {
            return new RegistrationInputsModel(in);
        }

        @Override
        public RegistrationInputsModel[] newArray(int size) {
            return new RegistrationInputsModel[size];
        }
    };

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getTwoLetterRegionName() {
        return twoLetterRegionName;
    }

    public void setTwoLetterRegionName(String twoLetterRegionName) {
        this.twoLetterRegionName = twoLetterRegionName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
