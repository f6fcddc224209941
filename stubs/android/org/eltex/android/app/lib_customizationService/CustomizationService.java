// Stand-in for the set-top box customization library, which no registry here serves: the abstract
// service with the methods that CustomizationServiceImpl overrides, and nothing more.
package org.eltex.android.app.lib_customizationService;

import java.util.List;

public abstract class CustomizationService {
    public abstract void startSession();

    public abstract List<Setting> getSettingList();

    public abstract Setting getSetting(String name);

    public abstract int applySession();

    public abstract int setSetting(String settingName, String settingValue);

    public abstract Setting getDefaultSetting(String name);

    public abstract int resetSettingToDefault(String name);
}
