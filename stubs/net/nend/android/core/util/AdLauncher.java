// Stand-in for the ad SDK's launcher (the SDK is not served by any registry): opens the URL.
package net.nend.android.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class AdLauncher {

    public static void launch(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
