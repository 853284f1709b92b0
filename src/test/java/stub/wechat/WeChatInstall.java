/* Test side of the stand-in WeChat app (stubs/stub/wechat/WeChatApp): installs it under Robolectric. */
package stub.wechat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.Robolectric;

public final class WeChatInstall {
    /** Puts com.tencent.mm with its OpenSDK level and provider on the device; choice is what its user does. */
    public static void install(Context context, String choice) {
        WeChatApp.choice = choice;
        WeChatApp.requests.clear();
        PackageInfo info = new PackageInfo();
        info.packageName = WeChatApp.PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WeChatApp.PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", WeChatApp.OPEN_SDK_VERSION);
        shadowOf(context.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(WeChatApp.class, WeChatApp.AUTHORITY);
    }
}
