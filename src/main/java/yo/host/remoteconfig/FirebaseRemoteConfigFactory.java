/*
 * Lazy initializer for Remote Config: it first initializes FirebaseApp with the application
 * context from SystemContext, and only then asks for the Remote Config instance. Provider code
 * uses it through LazyKt, so this runs once, on first access.
 */
package yo.host.remoteconfig;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.core.SystemContext;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FirebaseRemoteConfigFactory extends Lambda<FirebaseRemoteConfig> implements Function0<FirebaseRemoteConfig> {
   public static final FirebaseRemoteConfigFactory INSTANCE = new FirebaseRemoteConfigFactory();


   FirebaseRemoteConfigFactory() {
      super(0);
   }

   @Override
   public final FirebaseRemoteConfig invoke() {
      FirebaseApp.initializeApp(SystemContext.companion.getInstance().getContext());
      return FirebaseRemoteConfig.getInstance();
   }
}
