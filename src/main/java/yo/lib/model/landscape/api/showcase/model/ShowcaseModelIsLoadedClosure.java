/*
 * Kotlin property reference to the serverModel property of one ShowcaseModel: get and set call
 * getServerModel and setServerModel on the receiver given to the constructor.
 */
package yo.lib.model.landscape.api.showcase.model;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class ShowcaseModelIsLoadedClosure extends MutablePropertyReference0Impl {
  @Override
  public Object get() {
    return ((ShowcaseModel) receiver).getServerModel();
  }

  @Override
  public void set(Object object) {
    ((ShowcaseModel) receiver).setServerModel((ServerShowcaseModel) object);
  }

  ShowcaseModelIsLoadedClosure(ShowcaseModel showcaseModel) {
    // Binds the receiver and passes the property name and the getter's JVM signature.
    super(showcaseModel, ShowcaseModel.class, "serverModel", "getServerModel()Lyo/lib/model/landscape/api/showcase/model/ServerShowcaseModel;", 0);
  }
}
