// Stand-in for Google Play services places' Place: a place Google's place service found.
package com.google.android.gms.location.places;

public interface Place {

    CharSequence getName();

    CharSequence getAddress();
}
