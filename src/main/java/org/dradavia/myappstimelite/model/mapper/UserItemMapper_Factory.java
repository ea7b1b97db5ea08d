/*
 * Supplies UserItemMapper objects for injection: get and newInstance each build a new mapper,
 * while create returns one shared factory held in a lazily loaded holder class.
 */
package org.dradavia.myappstimelite.model.mapper;

import javax.inject.Provider;

public final class UserItemMapper_Factory implements Provider<UserItemMapper> {
  @Override
  public UserItemMapper get() {
    return newInstance();
  }

  public static UserItemMapper_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UserItemMapper newInstance() {
    return new UserItemMapper();
  }

  private static final class InstanceHolder {
    private static final UserItemMapper_Factory INSTANCE = new UserItemMapper_Factory();
  }
}
