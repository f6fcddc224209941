/*
 * Satisfies the CustomizationService contract with no behaviour: startSession does nothing, the
 * three lookups return null and the four int-returning methods return 0, whatever arguments they
 * are given.
 */
package ru.velsania.android;

import java.util.List;

import org.eltex.android.app.lib_customizationService.CustomizationService;
import org.eltex.android.app.lib_customizationService.Setting;

public class CustomizationServiceImpl extends CustomizationService {

    @Override
    public void startSession() {

    }

    @Override
    public List<Setting> getSettingList() {
        // No list is built, so a caller that iterates this result has to check for null first.
        return null;
    }

    @Override
    public Setting getSetting(String name) {
        return null;
    }

    @Override
    public int applySession() {
        return 0;
    }

    @Override
    public int setSetting(String settingName, String settingValue) {
        return 0;
    }

    @Override
    public Setting getDefaultSetting(String name) {
        return null;
    }

    @Override
    public int resetSettingToDefault(String name) {
        return 0;
    }
}
