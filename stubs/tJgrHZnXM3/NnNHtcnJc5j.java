// Stand-in for a generated wrapper around the package lookup that MainActivity makes.
package tJgrHZnXM3;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class NnNHtcnJc5j {
    public static PackageInfo fmTa9JpsXYH6(PackageManager packageManager, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }
}
