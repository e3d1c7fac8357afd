/*
 * Opens the system list of per-app battery optimization settings from the given Activity, where
 * the user can exempt apps.
 */
package wang.kuaidang.sy_express_service;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class SettingUtil {

    /**
     * 打开电池优化白名单设置
     */
    public static void enterWhiteListSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }
}
