/*
 * Holds one driver record as public fields that Gson fills from JSON and that
 * DriverDetails$$Parcelable copies into and out of an Android Parcel. The record carries identity
 * and fleet values, display data such as name, city, rating and image URL, a booking link, status
 * and message strings, and four GregorianCalendar timestamps. Code can read and write the fields
 * directly, while the accessors cover only some of them.
 */
package com.landavo.api.newmodels.passenger;

import com.google.gson.annotations.SerializedName;

import java.util.GregorianCalendar;

import org.parceler.Parcel;

@Parcel
public class DriverDetails {
    @SerializedName("status")
    public String status;
    @SerializedName("message")
    public String message;
    public GregorianCalendar server_time_utc;
    @SerializedName("user_id")
    public String user_id;
    @SerializedName("preferred_driver_id")
    public String preferred_driver_id;
    @SerializedName("dispatch_system_id")
    public String dispatch_system_id;
    @SerializedName("dispatch_fleet_id")
    public String dispatch_fleet_id;
    @SerializedName("dispatch_driver_number")
    public String dispatch_driver_number;
    @SerializedName("master_fleet_id")
    public String master_fleet_id;
    @SerializedName("driver_state")
    public String driver_state;
    @SerializedName("driver_city")
    public String driver_city;
    @SerializedName("driver_name")
    public String driver_name;
    @SerializedName("driver_profile_image_url")
    public String driver_profile_image_url;
    /**
     * Rating is held as text, not as a number, so any parsing or formatting is left to callers.
     */
    @SerializedName("rating")
    public String rating;
    public GregorianCalendar created_timestamp_utc;
    public GregorianCalendar updated_timestamp_utc;
    @SerializedName("booking_id")
    public String booking_id;
    public GregorianCalendar last_used_timestamp_utc;
    @SerializedName("human_date_last_used")
    public String human_date_last_used;
    @SerializedName("priority_order")
    public String priority_order;
    
    /**
     * Getters return the stored calendar object itself, so a caller that changes it also changes
     * this record.
     */
    public GregorianCalendar getLast_used_timestamp_utc() {
        return last_used_timestamp_utc;
    }
    
    public void setLast_used_timestamp_utc(GregorianCalendar last_used_timestamp_utc) {
        this.last_used_timestamp_utc = last_used_timestamp_utc;
    }
    
    public String getHuman_date_last_used() {
        return human_date_last_used;
    }
    
    public String getMaster_fleet_id() {
        return master_fleet_id;
    }
    
    public void setMaster_fleet_id(String master_fleet_id) {
        this.master_fleet_id = master_fleet_id;
    }
    
    public void setHuman_date_last_used(String human_date_last_used) {
        this.human_date_last_used = human_date_last_used;
    }
    
    public String getDriver_name() {
        return driver_name;
    }
    
    public String getDriver_profile_image_url() {
        return driver_profile_image_url;
    }
    
    public GregorianCalendar getCreated_timestamp_utc() {
        return created_timestamp_utc;
    }
    
    public GregorianCalendar getUpdated_timestamp_utc() {
        return updated_timestamp_utc;
    }
    
    public void setUpdated_timestamp_utc(GregorianCalendar updated_timestamp_utc) {
        this.updated_timestamp_utc = updated_timestamp_utc;
    }
    
    public String getBooking_id() {
        return booking_id;
    }
    
    public void setBooking_id(String booking_id) {
        this.booking_id = booking_id;
    }
    
    /**
     * All twenty values are positional and mostly Strings, so arguments passed in the wrong order
     * still compile; this parameter order also differs from the parcel order in the wrapper, which
     * does not use this constructor.
     */
    public DriverDetails(String status,
                         String message,
                         GregorianCalendar server_time_utc,
                         String user_id,
                         String preferred_driver_id,
                         String dispatch_system_id,
                         String dispatch_fleet_id,
                         String dispatch_driver_number, String master_fleet_id,
                         String driver_state,
                         String driver_city,
                         String driver_name,
                         String driver_profile_image_url,
                         String rating,
                         GregorianCalendar created_timestamp_utc,
                         GregorianCalendar updated_timestamp_utc,
                         String booking_id,
                         GregorianCalendar last_used_timestamp_utc,
                         String human_date_last_used, String priority_order) {
        this.status = status;
        this.message = message;
        this.server_time_utc = server_time_utc;
        this.user_id = user_id;
        this.preferred_driver_id = preferred_driver_id;
        this.dispatch_system_id = dispatch_system_id;
        this.dispatch_fleet_id = dispatch_fleet_id;
        this.dispatch_driver_number = dispatch_driver_number;
        this.master_fleet_id = master_fleet_id;
        this.driver_state = driver_state;
        this.driver_city = driver_city;
        this.driver_name = driver_name;
        this.driver_profile_image_url = driver_profile_image_url;
        this.rating = rating;
        this.created_timestamp_utc = created_timestamp_utc;
        this.updated_timestamp_utc = updated_timestamp_utc;
        this.booking_id = booking_id;
        this.last_used_timestamp_utc = last_used_timestamp_utc;
        this.human_date_last_used = human_date_last_used;
        this.priority_order = priority_order;
    }
    
    /**
     * Required by the Parceler wrapper's read; it leaves every field null until the fields are
     * set.
     */
    public DriverDetails() {
    }
    
}
