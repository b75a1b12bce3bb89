/*
 * Holds the landscape showcase: the parsed server response, its raw JSON, and a GroupModel for
 * each server group with its local new/notified state. read restores it from stored records and
 * keeps only the groups that the stored server JSON still lists. updateWithServerJson applies a
 * fresh response, carries local state over by group id, and flags unseen groups and landscapes.
 * Both end by rebuilding shortIdToLandscapeModel. collectNewLandscapeIds consults that map, so it
 * still describes the previous groups until the rebuild runs. New landscape ids are marked in
 * LandscapeInfoCollection by a task posted to the shared factory, not inline.
 */
package yo.lib.model.landscape.api.showcase.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import storage.res.landscape.remote.paths.ShortIdCodec;
import app.landscape.LandscapeShowcase;
import app.landscape.LandscapeGroup;

import rs.lib.mp.Flags;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.time.Clock;
import rs.lib.mp.util.SystemUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.repository.YoRepository;

public final class ShowcaseModel {
  /**
   * Null until read finds stored server JSON or updateWithServerJson runs; isLoaded only tests
   * this field.
   */
  public ServerShowcaseModel serverModel;

  public String serverJsonString;
  private long groupCount;
  private List<GroupModel> groups = new ArrayList<>();
  private long id;
  /**
   * Maps each landscape short id to its entry across all current groups; updateLandscapeMap
   * refills it.
   */
  private final Map<Integer, ShowcaseLandscapeModel> shortIdToLandscapeModel = new HashMap<>();
  private long timestamp;
  /**
   * Milliseconds compared with System.currentTimeMillis in isVersionCheckTimedOut.
   */
  private long versionCheckTimestamp;

  /**
   * Wraps markNewLandscapes as a Kotlin Function0 so it can be posted. It holds the caller's id
   * list by reference, without copying it.
   */
  private final class MarkNewLandscapesTask extends Lambda<Unit> implements Function0<Unit> {

    final List<Integer> newLandscapeShortIds;

    MarkNewLandscapesTask(List<Integer> newLandscapeShortIds) {
      super(0);
      this.newLandscapeShortIds = newLandscapeShortIds;
    }

    @Override
    public Unit invoke() {
      invoke_2();
      return Unit.INSTANCE;
    }

    public final void invoke_2() {
      markNewLandscapes(newLandscapeShortIds);
    }
  }

  /**
   * Returns the short ids of this group's landscapes that are missing from
   * shortIdToLandscapeModel. Example: the map holds 5 and 7 and the group lists 5, 7, 9, so the
   * result is [9]. A null landscapes list throws.
   */
  private final List<Integer> collectNewLandscapeIds(ServerGroupModel serverGroupModel) {
    List<Integer> newIds = new ArrayList<>();
    List<ShowcaseLandscapeModel> landscapes = serverGroupModel.landscapes;
    for (ShowcaseLandscapeModel showcaseLandscapeModel : landscapes) {
      int shortId = showcaseLandscapeModel.id;
      if (shortIdToLandscapeModel.get(Integer.valueOf(shortId)) == null) {
        newIds.add(Integer.valueOf(shortId));
      }
    }
    return newIds;
  }

  /**
   * Every id gets the same timestamp, read once before the loop. A short id is turned into a
   * landscape id by ShortIdCodec. A missing LandscapeInfo is created and stored first, so the
   * flags always land on an entry held in the collection.
   */
  private final void markNewLandscapes(List<Integer> shortIds) {
    long currentTimeMillis = System.currentTimeMillis();
    Iterator<Integer> it = shortIds.iterator();
    while (it.hasNext()) {
      String landscapeId = ShortIdCodec.toLandscapeId(String.valueOf(it.next().intValue()));
      LandscapeInfo landscape = LandscapeInfoCollection.get(landscapeId);
      if (landscape == null) {
        landscape = new LandscapeInfo(landscapeId);
        LandscapeInfoCollection.put(landscape);
      }
      landscape.setNew(true);
      landscape.setNotified(false);
      landscape.setTimestamp(currentTimeMillis);
    }
  }

  /**
   * Clears the map, then refills it from every group's server landscapes. A short id listed in two
   * groups ends up mapped to the later group's entry. Each GroupModel needs a non-null server
   * model with a non-null landscapes list.
   */
  private final void updateLandscapeMap() {
    shortIdToLandscapeModel.clear();
    Iterator<GroupModel> it = groups.iterator();
    while (it.hasNext()) {
      ServerGroupModel serverGroupModel = it.next().getServerModel();
      int i = 0;
      List<ShowcaseLandscapeModel> landscapes = serverGroupModel.landscapes;
      int size = landscapes.size();
      while (i < size) {
        ShowcaseLandscapeModel landscapeInfo = serverGroupModel.landscapes.get(i);
        shortIdToLandscapeModel.put(Integer.valueOf(landscapeInfo.id), landscapeInfo);
        i++;
      }
    }
  }

  public final long getGroupCount() {
    return this.groupCount;
  }

  public final List<GroupModel> getGroups() {
    return this.groups;
  }

  public final long getId() {
    return this.id;
  }

  public final String getServerJsonString() {
    return this.serverJsonString;
  }

  public final ServerShowcaseModel getServerModel() {
    return this.serverModel;
  }

  public final long getTimestamp() {
    return this.timestamp;
  }

  public final long getVersionCheckTimestamp() {
    return this.versionCheckTimestamp;
  }

  public final boolean isLoaded() {
    SystemUtils.processQueue();
    boolean loaded = true;
    if (serverModel == null) {
      loaded = false;
    }
    return loaded;
  }

  /**
   * The window is 60 minutes when verbose logging is on and one day otherwise. The last check time
   * is read from the showcase model held by YoRepository's showcase repository. Example: a stored
   * value of 0 gives an elapsed time far above either window, so the result is true.
   */
  public final boolean isVersionCheckTimedOut() {
    SystemUtils.processQueue();
    long timeout;
    if (Flags.verboseLogEnabled) {
      timeout = TimeUnit.MINUTES.toMillis(60);
    } else {
      timeout = TimeUnit.DAYS.toMillis(1);
    }
    ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
    return System.currentTimeMillis() - showcaseModel.versionCheckTimestamp > timeout;
  }

  /**
   * The scalar fields are always overwritten. Groups and the landscape map are rebuilt only when
   * stored server JSON exists; otherwise the previous groups stay in place.
   */
  public final void read(LandscapeShowcase landscapeShowcase, List<LandscapeGroup> groupEntities) {
    SystemUtils.processQueue();
    this.id = landscapeShowcase.getId();
    this.timestamp = Clock.parseTime(landscapeShowcase.getTimestamp());
    this.groupCount = landscapeShowcase.getGroupCount();
    this.versionCheckTimestamp = landscapeShowcase.getVersionCheckTimestamp();
    String serverJson = landscapeShowcase.getServerJson();
    if (serverJson != null) {
      this.serverJsonString = serverJson;
      Gson gson = new Gson();
      setServerModel(gson.fromJson(landscapeShowcase.getServerJson(), ServerShowcaseModel.class));
      List<GroupModel> newGroups = new ArrayList<>();
      this.groups = newGroups;
      for (LandscapeGroup landscapeGroup : groupEntities) {
        GroupModel groupModel = new GroupModel();
        // A stored group whose id is absent from the server JSON is dropped, so groups can end up
        // shorter than groupEntities.
        ServerGroupModel serverGroupModel = getServerModel().groupMap().get(Long.valueOf(landscapeGroup.getGroupId()));
        if (serverGroupModel != null) {
          groupModel.read(serverGroupModel, landscapeGroup);
          newGroups.add(groupModel);
        }
      }
      // Rebuilt from the restored groups, so a later updateWithServerJson compares against them.
      updateLandscapeMap();
    }
  }

  public final void setGroupCount(long groupCount) {
    this.groupCount = groupCount;
  }

  public final void setGroups(List<GroupModel> groups) {
    this.groups = groups;
  }

  public final void setId(long id) {
    this.id = id;
  }

  public final void setServerJsonString(String serverJsonString) {
    this.serverJsonString = serverJsonString;
  }

  public final void setServerModel(ServerShowcaseModel serverShowcaseModel) {
    this.serverModel = serverShowcaseModel;
  }

  public final void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public final void setVersionCheckTimestamp(long versionCheckTimestamp) {
    this.versionCheckTimestamp = versionCheckTimestamp;
  }

  /**
   * Applies a fresh server response. The previous groups are kept in oldGroups so local state can be
   * carried over by group id.
   */
  public final void updateWithServerJson(String serverJsonString, final ServerShowcaseModel serverShowcaseModel) {
    SystemUtils.processQueue();
    this.serverJsonString = serverJsonString;
    setServerModel(serverShowcaseModel);
    this.timestamp = Clock.parseTime(serverShowcaseModel.getVersionTimestamp());
    this.groupCount = serverShowcaseModel.getTotalGroupCount();
    long currentTimeMillis = System.currentTimeMillis();
    ArrayList<Integer> newLandscapeIds = new ArrayList<>();
    // Empty oldGroups means the first load; then nothing is flagged as new.
    final List<GroupModel> oldGroups = groups;
    List<GroupModel> newGroups = new ArrayList<>();
    this.groups = newGroups;
    // getGroups must be non-null here, or iteration throws.
    for (ServerGroupModel serverGroup : serverShowcaseModel.getGroups()) {
      GroupModel groupModel = new GroupModel();
      groupModel.setGroupId(serverGroup.id);
      groupModel.setServerModel(serverGroup);
      // A linear scan of the old groups in which the first id match wins; n old and m new groups
      // cost up to n*m comparisons.
      Iterator<GroupModel> oldGroupIterator = oldGroups.iterator();
      GroupModel oldGroup = null;
      while (oldGroupIterator.hasNext()) {
        GroupModel candidate = oldGroupIterator.next();
        if (candidate.getGroupId() == serverGroup.id) {
          oldGroup = candidate;
          break;
        }
      }
      if (oldGroup != null) {
        // A known group keeps its local state; only its landscapes may be new
        groupModel.setLocalModel(oldGroup.getLocalModel());
        // Runs before updateLandscapeMap below, while the map still lists the previous landscapes.
        // Landscapes of a group seen for the first time are never collected.
        newLandscapeIds.addAll(collectNewLandscapeIds(serverGroup));
      } else {
        // An unknown group is marked new, except on the very first load
        if (!oldGroups.isEmpty()) {
          // Changes the fresh LocalGroupModel that the GroupModel constructor created, so no
          // earlier group's state is touched.
          groupModel.getLocalModel().timestamp = currentTimeMillis;
          groupModel.getLocalModel().isNew = true;
          groupModel.getLocalModel().isNotified = false;
        }
      }
      newGroups.add(groupModel);
    }
    // Runs only after every group was compared, because the comparisons need the old map.
    updateLandscapeMap();
    if (!newLandscapeIds.isEmpty()) {
      // Hands the marking to the shared factory instead of running it here; with no new ids,
      // nothing is posted.
      PlatformUtils.getSharedFactory().post(new MarkNewLandscapesTask(newLandscapeIds));
    }
  }
}
