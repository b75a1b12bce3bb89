/*
 * Builds the intents for sharing a landscape file: a bundle holding the stream URI, then a chooser
 * that wraps an ACTION_SEND intent carrying the bundle, a custom MIME type, a translated subject,
 * and plain and HTML messages.
 */
package yo.host.ui.landscape.cardimage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

import rs.lib.mp.locale.LocaleStrings;
import yo.lib.gl.stage.landscape.LandscapeInfo;

public final class LandscapeShare {
    public static final Intent createShareIntent(Bundle bundleWithStreams) {
        String chooserTitle = LocaleStrings.translate("Share");
        String shareTitle = LocaleStrings.translate("YoWindow Weather") + " | "
                + LocaleStrings.translate("Landscape");
        String shareMessage = LocaleStrings.translate("YoWindow Weather app required to open the landscape.") + "\n"
                + LocaleStrings.translate("Download YoWindow Weather") + " https://share.example/landscape" + "\n";
        String shareMessageHtml = LocaleStrings.translate("YoWindow Weather app required to open the landscape.") + "\n"
                + "<br/><a href=\"https://share.example/landscape\">Download YoWindow Weather</a>" + "\n"
                + "<br/>";
		Intent shareIntent = new Intent();
		// The stream extras from createStreamBundle are copied in first, so an empty bundle yields
		// an intent with no attachment.
		shareIntent.putExtras(bundleWithStreams);
		shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		shareIntent.setType("application/yowindow");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, shareMessageHtml);
		// The new-task flag is added to the existing flags, which lets a context that is not an
		// activity start the intent.
		shareIntent.setFlags(shareIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		return Intent.createChooser(shareIntent, chooserTitle);
    }

    public static final Bundle createStreamBundle(Context context, LandscapeInfo landscapeInfo) {
        Bundle extras = new Bundle();

        String localPath = landscapeInfo.getLocalPath();
        Uri uri = null;

        if (localPath != null) {
            File file = new File(localPath);
            uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file) :
                    FileProvider.getUriForFile(context, "yo.app.fileprovider", file);
        } else if (landscapeInfo.isContentUri()) {
            uri = landscapeInfo.getUri();
        }
        // When there is neither a local path nor a content URI, the bundle is returned empty.
        if (uri != null) {
            extras.putParcelable(Intent.EXTRA_STREAM, uri);
        }
        return extras;
    }
}
