/*
 * Opens the landscape organizer at one landscape, with an optional comment id to reply to. Both
 * URL entry points parse their URL through CommentUriParser and call openLandscapeCard. That
 * method stores the ids in fields, and openCard then reads those fields to build a
 * LandscapeViewItem and a Bundle for organizer.open. The organizer must be set, through the
 * constructor or setOrganizer, before a card is opened.
 */
package yo.activity;

import android.net.Uri;
import android.os.Bundle;

import app.core.DebugLog;

import storage.res.landscape.remote.paths.ShortIdCodec;

import yo.host.ui.landscape.ReplyToCommentParams;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.repository.NativeLandscapeRepository;
import yo.lib.gl.stage.landscape.LandscapeInfo;

public final class LandscapeCardController {
    private LandscapeOrganizerController organizer;
    private String parentId;
    private String landscapeUrl;

    public final void openFromLandscapeUrl(String url) {
        // A landscape URL carries no comment, so null is stored as the parent comment id.
        openLandscapeCard(CommentUriParser.parseLandscapeId(url), (String)null);
    }

    public final void openFromCommentUrl(String url) {
        CommentLink commentLink = CommentUriParser.parseCommentUri(url);
        this.openLandscapeCard(commentLink.getLandscapeId(), commentLink.getCommentId());
    }

    public final void openLandscapeCard(String landscapeId, String commentId) {
        DebugLog.logTagged("LandscapeCardController", "openLandscapeCard: " + landscapeId + ", comment=" + commentId);
        this.landscapeUrl = landscapeId;
        this.parentId = commentId;
        this.openCard();
    }

    private final void openCard() {
        LandscapeViewItem item = this.buildLandscapeItem(this.landscapeUrl);
        Bundle bundle = new Bundle();
        ReplyToCommentParams params = new ReplyToCommentParams(this.parentId, item);
        bundle.putString("extra_scroll_to_landscape", this.landscapeUrl);
        bundle.putBoolean("extra_scroll_to_middle", true);
        bundle.putParcelable("reply_to_comment_params", params);
        this.organizer.open(bundle, null);
    }

    private final LandscapeViewItem buildLandscapeItem(String landscapeId) {

        LandscapeViewItem item = new LandscapeViewItem("some other category", landscapeId);
        item.setReady(true);
        String landscapeTitle = Uri.parse(landscapeId).getLastPathSegment();
        if (landscapeTitle == null) {
            landscapeTitle = landscapeId;
        }
        item.sortKey = landscapeTitle;
        // The preview URL depends on the kind of id: remote ids are checked first and go through
        // ShortIdCodec with the sort key, native ids get a thumbnail asset URL, and any other id
        // gets null.
        item.previewUrl = LandscapeInfo.Companion.isRemote(landscapeId) ? ShortIdCodec.toPreviewUrl(item.sortKey) : LandscapeInfo.Companion.isNative(landscapeId) ? NativeLandscapeRepository.companion.getThumbnailAssetUrl(landscapeId) : null;
        return item;
    }

    public final void setOrganizer(LandscapeOrganizerController organizer) {
        this.organizer = organizer;
    }

    /**
     * openLandscapeCard overwrites both initial field values before openCard reads them.
     */
    public LandscapeCardController(LandscapeOrganizerController landscapeOrganizerController) {
        this.organizer = landscapeOrganizerController;
        this.parentId = "parent 1";
        this.landscapeUrl = "http://landscape.example/l/634";
    }
}
