/*
 * Lets a BccAddress travel in an Android Parcel. write puts out the address and then its geoPoint,
 * suburb, place and street, each preceded by an int key from an IdentityCollection. An object
 * already written is sent as its key alone. read walks the same sequence and registers each new
 * object before filling it, so shared references come back shared and a reference loop is caught.
 * CREATOR and writeToParcel each start a fresh IdentityCollection for every parcel.
 */
package com.landavo.api.newmodels.getaddress;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Hand-kept in the form Parceler generates. The wrapper holds the very BccAddress it was given, not
 * a copy. GeoPoint, Suburb, Place and Street are not @Parcel types, so their fields are written
 * here, each with the same identity handling as the address itself.
 */
public class BccAddress$$Parcelable implements Parcelable, ParcelWrapper<com.landavo.api.newmodels.getaddress.BccAddress>
{
  /**
   * The wrapped address; getParcel returns this same reference.
   */
  private com.landavo.api.newmodels.getaddress.BccAddress bccAddress$$0;

  /**
   * Android finds this public static field by the name CREATOR and uses it to rebuild the wrapper
   * from a parcel.
   */
  public static final android.os.Parcelable.Creator<com.landavo.api.newmodels.getaddress.BccAddress$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.landavo.api.newmodels.getaddress.BccAddress$$Parcelable>()
  {

    @Override
    public com.landavo.api.newmodels.getaddress.BccAddress$$Parcelable createFromParcel(android.os.Parcel parcel)
    {
      // A new IdentityCollection for each parcel keeps keys from other parcels from matching.
      return new com.landavo.api.newmodels.getaddress.BccAddress$$Parcelable(read(parcel, new org.parceler.IdentityCollection()));
    }

    @Override
    public com.landavo.api.newmodels.getaddress.BccAddress$$Parcelable[] newArray(int size)
    {
      return new com.landavo.api.newmodels.getaddress.BccAddress$$Parcelable[size];
    }
  };

  public BccAddress$$Parcelable(com.landavo.api.newmodels.getaddress.BccAddress bccAddress)
  {
    bccAddress$$0 = bccAddress;
  }

  @Override
public void writeToParcel(android.os.Parcel parcel, int flags)
  {
    // Starts the keys afresh for this parcel, matching the fresh collection that createFromParcel
    // uses.
    write(bccAddress$$0, parcel, flags, new org.parceler.IdentityCollection());
  }

  /**
   * Values are matched purely by position: this order must stay identical to read().
   */
  public static void write(com.landavo.api.newmodels.getaddress.BccAddress bccAddress, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityCollection)
  {
    // -1 means this address has not yet been written to this parcel.
    int key = identityCollection.getKey(bccAddress);
    if (key != -1)
    {
      // For a repeat only the key is written, and read resolves it to the instance it built
      // earlier.
      parcel.writeInt(key);
    }
    else
    {
      // put hands out the next key. The key goes first so that read can tell a new object from a
      // repeat.
      parcel.writeInt(identityCollection.put(bccAddress));
      writeGeoPoint(bccAddress.geoPoint, parcel, flags, identityCollection);
      writeSuburb(bccAddress.suburb, parcel, flags, identityCollection);
      writePlace(bccAddress.place, parcel, flags, identityCollection);
      writeStreet(bccAddress.street, parcel, flags, identityCollection);
      parcel.writeString(bccAddress.number);
      parcel.writeString(bccAddress.unit);
      parcel.writeString(bccAddress.name);
      // addressPointID and fleetId are primitive ints, written as they are with no null marker.
      parcel.writeInt(bccAddress.addressPointID);
      // A nullable Long is written as a -1 marker alone for null, or as 1 and then the value. Null
      // writes one int; 42 writes int 1 and then long 42.
      if (bccAddress.addressDbId == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        parcel.writeInt(1);
        parcel.writeLong(bccAddress.addressDbId);
      }
      parcel.writeInt(bccAddress.fleetId);
    }
  }

  private static void writeGeoPoint(com.landavo.api.newmodels.getaddress.GeoPoint geoPoint, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityCollection)
  {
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
      // writeSerializable also accepts null, and readSerializable gives it back as null.
      parcel.writeSerializable(geoPoint.updatedTime);
      // Uses the same null-marker scheme as addressDbId, which read checks with the < 0 test.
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

  private static void writeSuburb(com.landavo.api.newmodels.getaddress.Suburb suburb, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityCollection)
  {
    int key = identityCollection.getKey(suburb);
    if (key != -1)
    {
      parcel.writeInt(key);
    }
    else
    {
      parcel.writeInt(identityCollection.put(suburb));
      if (suburb.id == null)
      {
        parcel.writeInt(-1);
      }
      else
      {
        parcel.writeInt(1);
        parcel.writeInt(suburb.id);
      }
      parcel.writeString(suburb.name);
      parcel.writeString(suburb.state);
      // The boolean goes out as 1 or 0, and read takes only 1 as true.
      parcel.writeInt((suburb.isServiceable?1:0));
    }
  }

  private static void writePlace(com.landavo.api.newmodels.getaddress.Place place, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityCollection)
  {
    int key = identityCollection.getKey(place);
    if (key != -1)
    {
      parcel.writeInt(key);
    }
    else
    {
      parcel.writeInt(identityCollection.put(place));
      // place.id and street.id are written as plain longs, so read always yields a number for
      // them.
      parcel.writeLong(place.id);
      parcel.writeString(place.name);
    }
  }

  private static void writeStreet(com.landavo.api.newmodels.getaddress.Street street, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityCollection)
  {
    int key = identityCollection.getKey(street);
    if (key != -1)
    {
      parcel.writeInt(key);
    }
    else
    {
      parcel.writeInt(identityCollection.put(street));
      parcel.writeLong(street.id);
      parcel.writeString(street.name);
    }
  }

  @Override
public com.landavo.api.newmodels.getaddress.BccAddress getParcel()
  {
    return bccAddress$$0;
  }

  public static com.landavo.api.newmodels.getaddress.BccAddress read(android.os.Parcel parcel, org.parceler.IdentityCollection identityCollection)
  {
    // The first int is the key that write put out, either a new key or a repeat.
    int key = parcel.readInt();
    if (identityCollection.containsKey(key))
    {
      // A known key that is still reserved belongs to an object whose fields are still being read.
      // That means a reference loop, so reading stops with an exception.
      if (identityCollection.isReserved(key)) throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      // A finished key returns the instance already built, so two references to one address stay
      // one object.
      return (com.landavo.api.newmodels.getaddress.BccAddress) identityCollection.get(key);
    }
    int reservedKey = identityCollection.reserve();
    com.landavo.api.newmodels.getaddress.BccAddress bccAddress;
    com.landavo.api.newmodels.getaddress.BccAddress result;
          bccAddress = new com.landavo.api.newmodels.getaddress.BccAddress();
    // The new address is registered under the reserved slot before any of its fields is read.
    identityCollection.put(reservedKey, bccAddress);
    bccAddress.geoPoint = readGeoPoint(parcel, identityCollection);
    bccAddress.suburb = readSuburb(parcel, identityCollection);
    bccAddress.place = readPlace(parcel, identityCollection);
    bccAddress.street = readStreet(parcel, identityCollection);
    bccAddress.number = parcel.readString();
    bccAddress.unit = parcel.readString();
    bccAddress.name = parcel.readString();
    bccAddress.addressPointID = parcel.readInt();
    int addressDbId = parcel.readInt();
    // Reads the long only when the marker is not negative; the -1 written for null skips it.
    bccAddress.addressDbId = ((addressDbId < 0)?null:parcel.readLong());
    bccAddress.fleetId = parcel.readInt();
    result = bccAddress;
    // Stores the finished address under the key read from the parcel, so later repeats of that key
    // return it.
    identityCollection.put(key, result);
    return result;
  }

  /**
   * The same loop check that read performs inline, shared by the four nested readers.
   */
  private static void checkReserved(org.parceler.IdentityCollection identityCollection, int key)
  {
    if (identityCollection.isReserved(key)) throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
  }

  /**
   * Mirrors writeGeoPoint field for field: key, latitude, longitude, updatedTime, null marker,
   * then callBackInSec.
   */
  private static com.landavo.api.newmodels.getaddress.GeoPoint readGeoPoint(android.os.Parcel parcel, org.parceler.IdentityCollection identityCollection)
  {
    int key = parcel.readInt();
    if (identityCollection.containsKey(key))
    {
      checkReserved(identityCollection, key);
      return (com.landavo.api.newmodels.getaddress.GeoPoint) identityCollection.get(key);
    }
    int reservedKey = identityCollection.reserve();
    com.landavo.api.newmodels.getaddress.GeoPoint geoPoint = new com.landavo.api.newmodels.getaddress.GeoPoint();
    identityCollection.put(reservedKey, geoPoint);
    geoPoint.latitude = parcel.readDouble();
    geoPoint.longitude = parcel.readDouble();
    // The cast matches updatedTime's type; a null written by writeSerializable stays null.
    geoPoint.updatedTime = (java.util.GregorianCalendar)parcel.readSerializable();
    int callBackInSec = parcel.readInt();
    geoPoint.callBackInSec = ((callBackInSec < 0)?null:parcel.readInt());
    identityCollection.put(key, geoPoint);
    return geoPoint;
  }

  private static com.landavo.api.newmodels.getaddress.Suburb readSuburb(android.os.Parcel parcel, org.parceler.IdentityCollection identityCollection)
  {
    int key = parcel.readInt();
    if (identityCollection.containsKey(key))
    {
      checkReserved(identityCollection, key);
      return (com.landavo.api.newmodels.getaddress.Suburb) identityCollection.get(key);
    }
    int reservedKey = identityCollection.reserve();
    com.landavo.api.newmodels.getaddress.Suburb suburb = new com.landavo.api.newmodels.getaddress.Suburb();
    identityCollection.put(reservedKey, suburb);
    int id = parcel.readInt();
    // Applies the same marker test as addressDbId to the nullable suburb id.
    suburb.id = ((id < 0)?null:parcel.readInt());
    suburb.name = parcel.readString();
    suburb.state = parcel.readString();
    suburb.isServiceable = (parcel.readInt() == 1);
    identityCollection.put(key, suburb);
    return suburb;
  }

  private static com.landavo.api.newmodels.getaddress.Place readPlace(android.os.Parcel parcel, org.parceler.IdentityCollection identityCollection)
  {
    int key = parcel.readInt();
    if (identityCollection.containsKey(key))
    {
      checkReserved(identityCollection, key);
      return (com.landavo.api.newmodels.getaddress.Place) identityCollection.get(key);
    }
    int reservedKey = identityCollection.reserve();
    com.landavo.api.newmodels.getaddress.Place place = new com.landavo.api.newmodels.getaddress.Place();
    identityCollection.put(reservedKey, place);
    place.id = parcel.readLong();
    place.name = parcel.readString();
    identityCollection.put(key, place);
    return place;
  }

  private static com.landavo.api.newmodels.getaddress.Street readStreet(android.os.Parcel parcel, org.parceler.IdentityCollection identityCollection)
  {
    int key = parcel.readInt();
    if (identityCollection.containsKey(key))
    {
      checkReserved(identityCollection, key);
      return (com.landavo.api.newmodels.getaddress.Street) identityCollection.get(key);
    }
    int reservedKey = identityCollection.reserve();
    com.landavo.api.newmodels.getaddress.Street street = new com.landavo.api.newmodels.getaddress.Street();
    identityCollection.put(reservedKey, street);
    street.id = parcel.readLong();
    street.name = parcel.readString();
    identityCollection.put(key, street);
    return street;
  }

  @Override
  public int describeContents() {
    // Returns 0 because the parcel holds no file descriptors.
    return 0;
  }
}
