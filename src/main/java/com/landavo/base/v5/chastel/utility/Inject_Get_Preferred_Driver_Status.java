/*
 * Returns the given booking id unchanged and keeps no state.
 */
package com.landavo.base.v5.chastel.utility;

public class Inject_Get_Preferred_Driver_Status {
    public static String booking_id (String booking_id){
        return booking_id;
    }
}
