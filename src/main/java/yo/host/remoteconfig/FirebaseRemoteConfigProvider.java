/*
 * Implements the app's Platform config interface on top of Firebase Remote Config, creating the
 * Firebase instance on first use through FirebaseRemoteConfigFactory. Fetching and default loading
 * are returned as tasks for callers to start. flushStorage activates fetched values so the getters
 * return them.
 */
package yo.host.remoteconfig;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.core.Platform;
import rs.lib.mp.task.Task2;

public final class FirebaseRemoteConfigProvider implements Platform {
   private final Lazy remoteConfigLazy = LazyKt.lazy(FirebaseRemoteConfigFactory.INSTANCE);

   private final FirebaseRemoteConfig getRemoteConfig() {
      return (FirebaseRemoteConfig)this.remoteConfigLazy.getValue();
   }

   @Override
   public void flushStorage() {
      this.getRemoteConfig().activateFetched();
   }

   @Override
   public boolean hasSetting(String key) {
      // Returns the key's boolean value, not whether the key exists.
      return this.getRemoteConfig().getBoolean(key);
   }

   @Override
   public Task2 loadEntry(long cacheExpiration) {
      return new FetchTask(cacheExpiration);
   }

   @Override
   public Task2 loadResource(Context context, int resId) {
      // The context argument is not used; the defaults come from the resource id alone.
      return new SetDefaultsTask(resId);
   }

   @Override
   public void setDebugEnabled(boolean enabled) {
      FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(enabled).build();
      this.getRemoteConfig().setConfigSettings(settings);
   }

   @Override
   public long getLongSetting(String key) {
      return this.getRemoteConfig().getLong(key);
   }

   @Override
   public String getStringSetting(String key) {
      return this.getRemoteConfig().getString(key);
   }
}
