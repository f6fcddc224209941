// Stand-in for the setting type of the set-top box customization library, which no registry here
// serves; CustomizationServiceImpl only names it.
package org.eltex.android.app.lib_customizationService;

public class Setting {
}
