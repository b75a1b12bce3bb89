/*
 * Holds the options of the landscape organizer screen, built from a launch Bundle by
 * Factory.fromArgs. fromArgs copies the extras, then calls resolveLocation to pick the
 * LocationInfo. After that it works out whether the selected location is the geo "#home" one and
 * whether the IP-based location differs from the last one saved. getLocationInfo and
 * isLocationChanged need locationInfo to have been set this way; otherwise they throw an
 * uninitialized-property exception.
 */
package yo.host.ui.landscape;

import android.os.Bundle;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Crashlytics;
import rs.lib.util.CommonUtils;

import app.core.DebugLog;
import yo.host.HostManager;
import yo.host.startup.HostModel;
import yo.host.options.HudPrefs;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;

public final class LandscapeOrganizerParams {
 /**
  * Shared factory instance; callers build params through Companion.fromArgs(args).
  */
 public static final Factory Companion = new Factory(null);

 private String selectedLandscapeId;
 public boolean geoHome;
 public boolean isNewGeoLocation;
 public String locationId;
 public String resolvedLocationId;
 public LocationInfo locationInfo;
 public boolean landscapeSelectionMode;
 public boolean openEnabled;
 public boolean openCameraEnabled;
 public boolean galleryAndCameraDiscovery;
 public String scrollToLandscape;
 public boolean scrollToMiddle;
 public boolean showDefaultLandscape;
 public ReplyToCommentParams replyToComment;

 /**
  * The explicit resolvedLocationId wins. Without it, the location model's selected id is resolved.
  * The ids are recorded in Crashlytics before the lookup, so a failure below is reported with
  * them.
  */
 private final void resolveLocation() {
  Crashlytics.Companion crashlytics = Crashlytics.Companion;
  crashlytics.setString("this.resolvedLocationId", resolvedLocationId);

  LocationInfo info;
  String resolvedId = resolvedLocationId;
  if (resolvedId != null) {
   info = LocationInfoCollection.findInfo(resolvedId);
  } else {
   HostManager host = HostManager.getInstance();
   Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
   HostModel model = host.getModel();
   Intrinsics.checkNotNullExpressionValue(model, "Host.geti().model");
   LocationManager2 locationModel = model.getLocationModel();
   String selectedId = locationModel.getSelectedId();
   String resolved = locationModel.resolveId(selectedId);
   crashlytics.setString("selectedLocationId", selectedId);
   crashlytics.setString("resolvedLocationId", resolved);
   info = LocationInfoCollection.findInfo(resolved);
  }

  // A location that cannot be found is an error here rather than a null result.
  if (info == null) throw new IllegalStateException("LocationInfo is null");

  String serverLocationId = info.getServerLandscapeIdRaw();
  // When the found info carries a server landscape id, the info for that id replaces it.
  // locationInfo can therefore describe a different id than the one looked up.
  if (serverLocationId != null) info = LocationInfoCollection.requireInfo(serverLocationId);

  this.locationInfo = info;
 }

 public final LocationInfo getLocationInfo() {
  LocationInfo info = locationInfo;
  if (info == null) Intrinsics.throwUninitializedPropertyAccessException("locationInfo");
  return info;
 }

 public final String getSelectedLandscapeId() {
  return selectedLandscapeId;
 }

 public final boolean isLocationChanged(LandscapeOrganizerParams params) {
  Intrinsics.checkNotNullParameter(params, "params");
  LocationInfo info = locationInfo;
  if (info == null) Intrinsics.throwUninitializedPropertyAccessException("locationInfo");

  String currentId = info.getServerLandscapeIdRaw();
  LocationInfo otherInfo = params.locationInfo;
  if (otherInfo == null) Intrinsics.throwUninitializedPropertyAccessException("locationInfo");

  // Compares server landscape ids, where two nulls count as equal, and the geoHome flag. For
  // example, equal ids with geoHome true on one side and false on the other give true.
  return !Intrinsics.areEqual(currentId, otherInfo.getServerLandscapeIdRaw()) || geoHome != params.geoHome;
 }

 public final void setSelectedLandscapeId(String id) {
  selectedLandscapeId = id;
 }

 public static final class Factory {
  private Factory() {
  }

  public final LandscapeOrganizerParams fromArgs(android.os.Bundle args) {
   Intrinsics.checkNotNullParameter(args, "args");

   LandscapeOrganizerParams params = new LandscapeOrganizerParams();
   // Missing extras default to false or null, except openEnabled and openCameraEnabled, which
   // default to true.
   params.scrollToLandscape = args.getString("extra_scroll_to_landscape", null);
   params.scrollToMiddle = args.getBoolean("extra_scroll_to_middle", false);
   params.locationId = args.getString("locationId");
   params.resolvedLocationId = args.getString("resolvedLocationId");
   params.showDefaultLandscape = args.getBoolean("extra_show_default_landscape", false);

   params.setSelectedLandscapeId(args.getString("selectedLandscapeId"));
   params.openEnabled = args.getBoolean("openEnabled", true);
   params.openCameraEnabled = args.getBoolean("extra_open_camera_enabled", true);
   params.galleryAndCameraDiscovery = args.getBoolean("extra_gallery_and_camera_buttons_discovery", false);

   // Must run after resolvedLocationId is read above, because it decides which lookup path is
   // used.
   params.resolveLocation();

   HostManager host = HostManager.getInstance();
   Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
   HostModel model = host.getModel();
   LocationManager2 locationModel = model.getLocationModel();
   params.landscapeSelectionMode = args.getBoolean("extra_landscape_selection_mode", false);

   // In landscape selection mode geoHome stays false, so the geo-location check below is skipped
   // as well.
   if (!params.landscapeSelectionMode) {
    // geoHome needs both the "#home" selection and an enabled location model.
    params.geoHome = Intrinsics.areEqual("#home", locationModel.getSelectedId()) && locationModel.isEnabled();
   }

   if (params.geoHome) {
    String geoLocationId = locationModel.getIpLocationSource().getLocationId();
    String resolvedGeoLocationId = geoLocationId != null ? locationModel.resolveId(geoLocationId) : null;
    String lastCityId = HudPrefs.getLastGeoLocationId();
    // Counts as a new location only when a last geo id was saved and it differs from the resolved
    // IP location id; with no saved id it is always false.
    params.isNewGeoLocation = lastCityId != null && !CommonUtils.safeEquals(lastCityId, resolvedGeoLocationId);
    DebugLog.logDebug("LandscapeOrganizerParams.init(), lastCityId=" + lastCityId + ", geoLocationId=" + geoLocationId + ",myIsNewGeoLocation=" + params.isNewGeoLocation);
   }

   // Null when the launch extras carry no reply-to-comment params.
   params.replyToComment = args.getParcelable("reply_to_comment_params");
   DebugLog.logTagged("LandscapeOrganizerParams", "fromArgs: selectedId=" + params.getSelectedLandscapeId()
     + ", scrollToLandscape=" + params.scrollToLandscape
     + ", discovery=" + params.galleryAndCameraDiscovery);
   return params;
  }

  public Factory(DefaultConstructorMarker marker) {
   this();
  }
 }
}
