package com.landavo.api.ro;

import com.landavo.api.global.UserSettingType;

/**
 * One stored setting of the user.
 */
public class UserSetting {
    public UserSettingType type;
    public String value;

    public UserSetting() {
    }
}
