package com.landavo.api.global;

public enum TimeMode {
    NEXT_AVAILABLE, SPECIFIC_TIME
}
