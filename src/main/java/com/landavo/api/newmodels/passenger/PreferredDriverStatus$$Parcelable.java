/*
 * Writes a PreferredDriverStatus into an Android Parcel and rebuilds it from one, acting as the
 * Parceler wrapper for that model. writeToParcel and CREATOR.createFromParcel start a fresh
 * IdentityCollection and call the static write and read. Those two methods track each instance by
 * key, so an object referenced twice in one parcel is stored once and read back as the same
 * object. write and read handle the twelve fields in one shared order.
 */
package com.landavo.api.newmodels.passenger;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class PreferredDriverStatus$$Parcelable implements Parcelable, ParcelWrapper<com.landavo.api.newmodels.passenger.PreferredDriverStatus>
{
  /**
   * Model held by this wrapper; it is set in the constructor and handed back by getParcel.
   */
  private com.landavo.api.newmodels.passenger.PreferredDriverStatus preferredDriverStatus$$0;

  /**
   * Static field that Android requires to rebuild the wrapper; identity tracking starts over for
   * each call.
   */
  public static final android.os.Parcelable.Creator<com.landavo.api.newmodels.passenger.PreferredDriverStatus$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.landavo.api.newmodels.passenger.PreferredDriverStatus$$Parcelable>()
  {

    @Override
    public com.landavo.api.newmodels.passenger.PreferredDriverStatus$$Parcelable createFromParcel(android.os.Parcel parcel)
    {
      return new com.landavo.api.newmodels.passenger.PreferredDriverStatus$$Parcelable(read(parcel, new org.parceler.IdentityCollection()));
    }

    @Override
    public com.landavo.api.newmodels.passenger.PreferredDriverStatus$$Parcelable[] newArray(int size)
    {
      return new com.landavo.api.newmodels.passenger.PreferredDriverStatus$$Parcelable[size];
    }
  };

  public PreferredDriverStatus$$Parcelable(com.landavo.api.newmodels.passenger.PreferredDriverStatus preferredDriverStatus)
  {
    preferredDriverStatus$$0 = preferredDriverStatus;
  }

  @Override
public void writeToParcel(android.os.Parcel parcel, int flags)
  {
    write(preferredDriverStatus$$0, parcel, flags, new org.parceler.IdentityCollection());
  }

  public static void write(com.landavo.api.newmodels.passenger.PreferredDriverStatus preferredDriverStatus, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityCollection)
  {
    // -1 means this instance has not yet been written to the parcel; otherwise only its existing
    // key is written, and read returns the instance it already built.
    int key = identityCollection.getKey(preferredDriverStatus);
    if (key != -1)
    {
      parcel.writeInt(key);
    }
    else
    {
      // The key from put leads the record, and the twelve values after it must stay in the order
      // read uses; for example, moving id before message would swap those two strings when
      // reading.
      parcel.writeInt(identityCollection.put(preferredDriverStatus));
      parcel.writeString(preferredDriverStatus.booking_id);
      parcel.writeString(preferredDriverStatus.preferred_status);
      parcel.writeString(preferredDriverStatus.dispatch_driver_url);
      // The timestamps use Java serialization; null is written and read back as null.
      parcel.writeSerializable(preferredDriverStatus.preferred_status_time_stamp_utc);
      parcel.writeString(preferredDriverStatus.dispatch_system_id);
      parcel.writeString(preferredDriverStatus.state_change_by_function);
      parcel.writeString(preferredDriverStatus.dispatch_booking_id);
      parcel.writeString(preferredDriverStatus.dispatch_driver_number);
      parcel.writeString(preferredDriverStatus.id);
      parcel.writeString(preferredDriverStatus.message);
      parcel.writeSerializable(preferredDriverStatus.server_time_utc);
      parcel.writeString(preferredDriverStatus.status);
    }
  }

  @Override
public com.landavo.api.newmodels.passenger.PreferredDriverStatus getParcel()
  {
    return preferredDriverStatus$$0;
  }

  public static com.landavo.api.newmodels.passenger.PreferredDriverStatus read(android.os.Parcel parcel, org.parceler.IdentityCollection identityCollection)
  {
    int key = parcel.readInt();
    // A key already in the collection is a back-reference, so field reading is skipped.
    if (identityCollection.containsKey(key))
    {
      // A reserved key marks an instance still under construction, so meeting it again means a
      // loop, and reading fails.
      if (identityCollection.isReserved(key)) throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      return (com.landavo.api.newmodels.passenger.PreferredDriverStatus) identityCollection.get(key);
    }
    // Reserving a key and storing the empty instance before its fields are read lets nested reads
    // find it.
    int reservedKey = identityCollection.reserve();
    com.landavo.api.newmodels.passenger.PreferredDriverStatus preferredDriverStatus;
    com.landavo.api.newmodels.passenger.PreferredDriverStatus result;
          preferredDriverStatus = new com.landavo.api.newmodels.passenger.PreferredDriverStatus();
    identityCollection.put(reservedKey, preferredDriverStatus);
    preferredDriverStatus.booking_id = parcel.readString();
    preferredDriverStatus.preferred_status = parcel.readString();
    preferredDriverStatus.dispatch_driver_url = parcel.readString();
    preferredDriverStatus.preferred_status_time_stamp_utc = (java.util.GregorianCalendar)parcel.readSerializable();
    preferredDriverStatus.dispatch_system_id = parcel.readString();
    preferredDriverStatus.state_change_by_function = parcel.readString();
    preferredDriverStatus.dispatch_booking_id = parcel.readString();
    preferredDriverStatus.dispatch_driver_number = parcel.readString();
    preferredDriverStatus.id = parcel.readString();
    preferredDriverStatus.message = parcel.readString();
    preferredDriverStatus.server_time_utc = (java.util.GregorianCalendar)parcel.readSerializable();
    preferredDriverStatus.status = parcel.readString();
    result = preferredDriverStatus;
    // The result is filed under the key from the parcel, so later back-references return this
    // object.
    identityCollection.put(key, result);
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
