/*
 * Composite task that loads armature binaries and, optionally, a sprite tree, then turns them into
 * an ArmatureFactoryCache. Callers register files through addArmatures before the task runs.
 * doInit adds the subtasks, and on success doFinish parses each result into skeleton data keyed by
 * file name and publishes the result in `cache`.
 */
package rs.lib.gl.dragonbones;

import app.core.DebugLog;
import app.gl.GlRenderer;
import dragonBones.objects.DragonBonesData;
import dragonBones.objects.fb.DragonBonesDataParser;
import dragonBones.objects.fb.FbArmature;
import java.util.ArrayList;
import rs.lib.gl.atlas.SpriteTree;
import rs.lib.gl.atlas.SpriteTreeDiskLoadTask;
import rs.lib.gl.flatbuffers.FbObjectLoadTask;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;

public class ArmatureFactoryCollectionLoadTask extends CompositeTask {
	public ArmatureFactoryCache cache;
	private GlRenderer libraryRoot;
	private String fileName;
	private ArrayList<FbObjectLoadTask<FbArmature>> armatureTasks = new ArrayList<FbObjectLoadTask<FbArmature>>();
	private SpriteTreeDiskLoadTask textureTask;
	private String basePath;
	private long startTime;
	
	public ArmatureFactoryCollectionLoadTask(String basePath) {
		// A null base path becomes an empty prefix; otherwise a slash is appended.
		this.basePath = basePath != null ? (basePath + "/") : "";
		setName("ArmatureFactoryCollectionLoadTask(), basePath=" + basePath);
	}

	public void addArmatures(String[] fbFileNames, float scale) {
		int n = fbFileNames.length;
		for (int i = 0; i < n; i++) {
			String path = basePath;
			String fileName = fbFileNames[i];
			// A name containing a slash uses its own folder instead of the base path: "hero/body"
			// loads "hero/body.bin", while "body" with base path "anim" loads "anim/body.bin". In
			// both cases the task name is the bare "body", which becomes the skeleton key.
			int lastSlashPos = fileName.lastIndexOf("/");
			if (lastSlashPos != -1) {
				String name = fileName.substring(lastSlashPos + 1);
				String folder = fileName.substring(0, lastSlashPos + 1);
				fileName = name;
				path = folder;
			}

			FbObjectLoadTask<FbArmature> atask = new FbObjectLoadTask<FbArmature>(path + fileName + ".bin", true, buffer -> FbArmature.getRootAsFbArmature(buffer));
			atask.setName(fileName);
			// The scale travels with the subtask as an extra and is copied into the parsed data in
			// doFinish.
			atask.putFloat("extra_scale", scale);
			armatureTasks.add(atask);
		}
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		if (!isSuccess()) return;
		
		// Without a texture task the cache gets a null sprite tree, and its getFactory then
		// throws.
		SpriteTree spriteTree = null;
		if (textureTask != null) {
			spriteTree = textureTask.spriteTree;
			spriteTree.getTexture().setFiltering(2);
		}
		
		ArmatureFactoryCache cache = new ArmatureFactoryCache(spriteTree);
		int n = armatureTasks.size();
		for (int i = 0; i < n; i++) {
			FbObjectLoadTask<FbArmature> task = armatureTasks.get(i);
			String name = task.getName();
			DragonBonesData data = DragonBonesDataParser.INSTANCE.parseSkeletonData(task.getResult());
			data.scale = task.getExtras().getFloat("extra_scale");
			cache.addSkeletonData(name, data);
			// Each armature subtask is removed once its result has been turned into skeleton data.
			remove(task);
		}
		
		armatureTasks = null;
		
		this.cache = cache;
		
		if (DebugLog.verbose) {
			DebugLog.logFormattedTagged("ArmatureFactoryCollectionLoadTask", "doFinish: finished in %d ms", System.currentTimeMillis() - startTime);
		}
	}

	@Override
	protected void doInit() {
		// The sprite-tree subtask is added only when a renderer is set; the armature subtasks are
		// always added.
		if (libraryRoot != null) {
			add(textureTask = new SpriteTreeDiskLoadTask(libraryRoot, basePath + fileName));
		}

		int n = armatureTasks.size();
		for (int i = 0; i < n; i++) {
			add(armatureTasks.get(i));
		}
	}
	
	@Override
	protected void doStart() {
		super.doStart();
		// Start time for the verbose timing log in doFinish.
		startTime = System.currentTimeMillis();
	}
}
