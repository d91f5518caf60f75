/*
 * Supplies OtpService objects through Dagger's Factory interface; create always hands back one
 * shared factory, and every get call builds a fresh OtpService that takes no dependencies.
 */
package com.prirotra.sar.data.remote;

import dagger.internal.Factory;

public final class OtpService_Factory implements Factory<OtpService> {
  @Override
  public OtpService get() {
    return newInstance();
  }

  public static OtpService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OtpService newInstance() {
    return new OtpService();
  }

  private static final class InstanceHolder {
    private static final OtpService_Factory INSTANCE = new OtpService_Factory();
  }
}
