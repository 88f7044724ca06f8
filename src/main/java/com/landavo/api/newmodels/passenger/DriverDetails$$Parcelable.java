/*
 * Flattens a DriverDetails into an Android Parcel and rebuilds it from one, acting as the Parceler
 * library's wrapper for that model. writeToParcel and CREATOR.createFromParcel each start a fresh
 * IdentityCollection and then call the static write and read. Other wrappers can also call write
 * and read with a shared collection, so an instance reached twice is written once and read back as
 * the same object. Both methods walk the twenty fields in one fixed order that must stay in step,
 * and getParcel hands the model to callers.
 */
package com.landavo.api.newmodels.passenger;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class DriverDetails$$Parcelable implements Parcelable, ParcelWrapper<com.landavo.api.newmodels.passenger.DriverDetails>
{
  /**
   * Set once by the constructor and returned unchanged by getParcel.
   */
  private com.landavo.api.newmodels.passenger.DriverDetails driverDetails$$0;

  /**
   * Android looks up this static field by name to unmarshal the wrapper; each call reads with its
   * own IdentityCollection, so shared identity holds only within one top-level read.
   */
  public static final android.os.Parcelable.Creator<com.landavo.api.newmodels.passenger.DriverDetails$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.landavo.api.newmodels.passenger.DriverDetails$$Parcelable>()
  {

    @Override
    public com.landavo.api.newmodels.passenger.DriverDetails$$Parcelable createFromParcel(android.os.Parcel parcel)
    {
      return new com.landavo.api.newmodels.passenger.DriverDetails$$Parcelable(read(parcel, new org.parceler.IdentityCollection()));
    }

    @Override
    public com.landavo.api.newmodels.passenger.DriverDetails$$Parcelable[] newArray(int size)
    {
      return new com.landavo.api.newmodels.passenger.DriverDetails$$Parcelable[size];
    }
  };

  public DriverDetails$$Parcelable(com.landavo.api.newmodels.passenger.DriverDetails driverDetails)
  {
    driverDetails$$0 = driverDetails;
  }

  @Override
public void writeToParcel(android.os.Parcel parcel, int flags)
  {
    write(driverDetails$$0, parcel, flags, new org.parceler.IdentityCollection());
  }

  public static void write(com.landavo.api.newmodels.passenger.DriverDetails driverDetails, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityCollection)
  {
    // getKey returns -1 for an object not yet written; any other value means this instance is
    // already in this parcel, so a second reference costs only one int.
    int key = identityCollection.getKey(driverDetails);
    if (key != -1)
    {
      parcel.writeInt(key);
    }
    else
    {
      // put registers the instance and returns its new key, which goes first so read can tell a
      // fresh object from a back-reference.
      parcel.writeInt(identityCollection.put(driverDetails));
      // Field order here is the wire format: read must consume the same twenty values in the same
      // order, so adding, removing or moving a field means changing both methods together.
      parcel.writeString(driverDetails.dispatch_fleet_id);
      parcel.writeString(driverDetails.priority_order);
      parcel.writeString(driverDetails.rating);
      parcel.writeString(driverDetails.dispatch_driver_number);
      // Calendars go through Java serialization; a null field is written as null and read back as
      // null.
      parcel.writeSerializable(driverDetails.created_timestamp_utc);
      parcel.writeString(driverDetails.message);
      parcel.writeString(driverDetails.driver_city);
      parcel.writeString(driverDetails.driver_name);
      parcel.writeString(driverDetails.booking_id);
      parcel.writeString(driverDetails.driver_state);
      parcel.writeString(driverDetails.human_date_last_used);
      parcel.writeString(driverDetails.user_id);
      parcel.writeString(driverDetails.master_fleet_id);
      parcel.writeSerializable(driverDetails.updated_timestamp_utc);
      parcel.writeString(driverDetails.driver_profile_image_url);
      parcel.writeString(driverDetails.dispatch_system_id);
      parcel.writeSerializable(driverDetails.last_used_timestamp_utc);
      parcel.writeString(driverDetails.preferred_driver_id);
      parcel.writeSerializable(driverDetails.server_time_utc);
      parcel.writeString(driverDetails.status);
    }
  }

  @Override
public com.landavo.api.newmodels.passenger.DriverDetails getParcel()
  {
    return driverDetails$$0;
  }

  public static com.landavo.api.newmodels.passenger.DriverDetails read(android.os.Parcel parcel, org.parceler.IdentityCollection identityCollection)
  {
    // The leading int is the key written by write; a key already known is a back-reference to an
    // instance rebuilt earlier from this parcel.
    int key = parcel.readInt();
    if (identityCollection.containsKey(key))
    {
      // A reserved key belongs to an object still being built, so reaching it means a cycle that
      // cannot be resolved, and reading stops with an exception.
      if (identityCollection.isReserved(key)) throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      return (com.landavo.api.newmodels.passenger.DriverDetails) identityCollection.get(key);
    }
    // The new instance is registered under a reserved key before its fields are read, and it is
    // created with the no-argument constructor of DriverDetails.
    int reservedKey = identityCollection.reserve();
    com.landavo.api.newmodels.passenger.DriverDetails driverDetails;
    com.landavo.api.newmodels.passenger.DriverDetails result;
          driverDetails = new com.landavo.api.newmodels.passenger.DriverDetails();
    identityCollection.put(reservedKey, driverDetails);
    driverDetails.dispatch_fleet_id = parcel.readString();
    driverDetails.priority_order = parcel.readString();
    driverDetails.rating = parcel.readString();
    driverDetails.dispatch_driver_number = parcel.readString();
    driverDetails.created_timestamp_utc = (java.util.GregorianCalendar)parcel.readSerializable();
    driverDetails.message = parcel.readString();
    driverDetails.driver_city = parcel.readString();
    driverDetails.driver_name = parcel.readString();
    driverDetails.booking_id = parcel.readString();
    driverDetails.driver_state = parcel.readString();
    driverDetails.human_date_last_used = parcel.readString();
    driverDetails.user_id = parcel.readString();
    driverDetails.master_fleet_id = parcel.readString();
    driverDetails.updated_timestamp_utc = (java.util.GregorianCalendar)parcel.readSerializable();
    driverDetails.driver_profile_image_url = parcel.readString();
    driverDetails.dispatch_system_id = parcel.readString();
    driverDetails.last_used_timestamp_utc = (java.util.GregorianCalendar)parcel.readSerializable();
    driverDetails.preferred_driver_id = parcel.readString();
    driverDetails.server_time_utc = (java.util.GregorianCalendar)parcel.readSerializable();
    driverDetails.status = parcel.readString();
    result = driverDetails;
    // Storing the result under the parcel key lets later back-references to that key return this
    // same object.
    identityCollection.put(key, result);
    return result;
  }

  /**
   * 0 signals that the written contents hold no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }
}
