/*
 * Wraps a BccLocation so it can cross an Android Parcel. writeToParcel and createFromParcel each
 * start a fresh IdentityCollection and pass it to the static write and read, which walk the
 * location, its address and its GeoPoint in one fixed order. An int key comes before each object.
 * An object already written in the same pass goes out as its key alone and is read back as the
 * same instance, so shared references survive the round trip.
 */
package com.landavo.api.ro;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Hand-kept in the form Parceler generates. The wrapper holds the very BccLocation it was given,
 * not a copy. The nested BccAddress goes through BccAddress$$Parcelable with the same
 * IdentityCollection; GeoPoint is not a @Parcel type, so its fields are written here.
 */
public class BccLocation$$Parcelable implements Parcelable, ParcelWrapper<com.landavo.api.ro.BccLocation>
{
  private com.landavo.api.ro.BccLocation bccLocation$$0;

  public static final android.os.Parcelable.Creator<com.landavo.api.ro.BccLocation$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.landavo.api.ro.BccLocation$$Parcelable>()
  {

    @Override
    public com.landavo.api.ro.BccLocation$$Parcelable createFromParcel(android.os.Parcel parcel)
    {
      // Each parcel gets its own IdentityCollection, so keys only refer to objects inside this one
      // parcel.
      return new com.landavo.api.ro.BccLocation$$Parcelable(read(parcel, new org.parceler.IdentityCollection()));
    }

    @Override
    public com.landavo.api.ro.BccLocation$$Parcelable[] newArray(int size)
    {
      return new com.landavo.api.ro.BccLocation$$Parcelable[size];
    }
  };

  public BccLocation$$Parcelable(com.landavo.api.ro.BccLocation bccLocation)
  {
    bccLocation$$0 = bccLocation;
  }

  @Override
public void writeToParcel(android.os.Parcel parcel, int flags)
  {
    // Starts the same kind of empty collection as createFromParcel, so the keys written here line
    // up with the keys read there.
    write(bccLocation$$0, parcel, flags, new org.parceler.IdentityCollection());
  }

  /**
   * Values are matched purely by position: this order must stay identical to read().
   */
  public static void write(com.landavo.api.ro.BccLocation bccLocation, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityCollection)
  {
    // getKey gives -1 for an object not yet written in this pass; any other value means only the
    // key is written and the fields are skipped.
    int key = identityCollection.getKey(bccLocation);
    if (key != -1)
    {
      parcel.writeInt(key);
    }
    else
    {
      // put registers the object and returns its new key, which read uses to store the rebuilt
      // instance.
      parcel.writeInt(identityCollection.put(bccLocation));
      com.landavo.api.newmodels.getaddress.BccAddress$$Parcelable.write(bccLocation.address, parcel, flags, identityCollection);
      writeGeoPoint(bccLocation.geoPoint, parcel, flags, identityCollection);
      parcel.writeString(bccLocation.customerName);
      parcel.writeString(bccLocation.customerEmail);
      parcel.writeString(bccLocation.customerPhone);
      com.landavo.api.global.LocationType locationType = bccLocation.locationType;
      // The enum is written as its name and null as a null string, so renaming a LocationType
      // constant makes valueOf fail on parcels written under the old name.
      parcel.writeString(((locationType == null)?null:locationType.name()));
      parcel.writeInt(bccLocation.pax);
      parcel.writeString(bccLocation.remark);
    }
  }

  private static void writeGeoPoint(com.landavo.api.newmodels.getaddress.GeoPoint geoPoint, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityCollection)
  {
    // GeoPoint uses the same key scheme, so a GeoPoint met twice in one parcel is written in full
    // only once.
    int key = identityCollection.getKey(geoPoint);
    if (key != -1)
    {
      parcel.writeInt(key);
    }
    else
    {
      parcel.writeInt(identityCollection.put(geoPoint));
      parcel.writeDouble(geoPoint.latitude);
      parcel.writeDouble(geoPoint.longitude);
      parcel.writeSerializable(geoPoint.updatedTime);
      // A marker int comes before the boxed callBackInSec: -1 for null, otherwise 1 followed by
      // the value, so 30 is written as 1, 30.
      if (geoPoint.callBackInSec == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        parcel.writeInt(1);
        parcel.writeInt(geoPoint.callBackInSec);
      }
    }
  }

  @Override
public com.landavo.api.ro.BccLocation getParcel()
  {
    return bccLocation$$0;
  }

  public static com.landavo.api.ro.BccLocation read(android.os.Parcel parcel, org.parceler.IdentityCollection identityCollection)
  {
    // The first int is the key that write put down; a key already in the collection means the
    // object was read earlier in this parcel.
    int key = parcel.readInt();
    if (identityCollection.containsKey(key))
    {
      // isReserved is true for a key that was reserved but not yet filled with an instance;
      // reading stops with this throw in that case.
      if (identityCollection.isReserved(key)) throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      return (com.landavo.api.ro.BccLocation) identityCollection.get(key);
    }
    int reservedKey = identityCollection.reserve();
    com.landavo.api.ro.BccLocation bccLocation;
    com.landavo.api.ro.BccLocation result;
          bccLocation = new com.landavo.api.ro.BccLocation();
    // The empty instance is stored under the reserved key before its fields are read, so a nested
    // lookup of that key during reading finds it.
    identityCollection.put(reservedKey, bccLocation);
    bccLocation.address = com.landavo.api.newmodels.getaddress.BccAddress$$Parcelable.read(parcel, identityCollection);
    bccLocation.geoPoint = readGeoPoint(parcel, identityCollection);
    bccLocation.customerName = parcel.readString();
    bccLocation.customerEmail = parcel.readString();
    bccLocation.customerPhone = parcel.readString();
    String locationType = parcel.readString();
    // valueOf rebuilds the constant from its name; a null name stays null.
    bccLocation.locationType = ((locationType == null)?null:Enum.valueOf(com.landavo.api.global.LocationType.class, locationType));
    // The value from the parcel replaces the default pax of 1 set by the constructor.
    bccLocation.pax = parcel.readInt();
    bccLocation.remark = parcel.readString();
    result = bccLocation;
    // Stores the finished object under the key read at the start, so later occurrences of that key
    // return this same instance.
    identityCollection.put(key, result);
    return result;
  }

  private static com.landavo.api.newmodels.getaddress.GeoPoint readGeoPoint(android.os.Parcel parcel, org.parceler.IdentityCollection identityCollection)
  {
    int key = parcel.readInt();
    if (identityCollection.containsKey(key))
    {
      if (identityCollection.isReserved(key)) throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      return (com.landavo.api.newmodels.getaddress.GeoPoint) identityCollection.get(key);
    }
    int reservedKey = identityCollection.reserve();
    com.landavo.api.newmodels.getaddress.GeoPoint geoPoint = new com.landavo.api.newmodels.getaddress.GeoPoint();
    identityCollection.put(reservedKey, geoPoint);
    geoPoint.latitude = parcel.readDouble();
    geoPoint.longitude = parcel.readDouble();
    geoPoint.updatedTime = (java.util.GregorianCalendar)parcel.readSerializable();
    int callBackInSec = parcel.readInt();
    // A negative marker means null; otherwise the next int is the value. Reading the second int
    // only in that case keeps the parcel position in step with writeGeoPoint.
    geoPoint.callBackInSec = ((callBackInSec < 0)?null:parcel.readInt());
    identityCollection.put(key, geoPoint);
    return geoPoint;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are set.
    return 0;
  }
}
