package com.landavo.api.global;

/**
 * A booking's conditions, with the server's ids: the seaters up to four are 101-104, from six on
 * they are 16-21.
 */
public enum Condition {
    ONE_SEATER(101), TWO_SEATER(102), THREE_SEATER(103), FOUR_SEATER(104), FIVE_SEATER(105),
    SIX_SEATER(16), SEVEN_SEATER(17), EIGHT_SEATER(18), NINE_SEATER(19), TEN_SEATER(20),
    ELEVEN_SEATER(21), ONE_WHEELCHAIR(1), TWO_WHEELCHAIRS(2), SILVER_SERVICE(3), WAGON(4),
    SCOOTER(5), NON_PRIVATE_HIRE(6), PRIVATE_HIRE(7), LIMO(8), SEDAN(9), SUV(10);

    public final int id;

    Condition(int id) {
        this.id = id;
    }
}
