/*
 * Dagger MembersInjector for CabsBaseActivity, holding one Provider for each of its four @Inject
 * fields. injectMembers takes a value from each provider and writes it through the static helpers
 * straight into the protected fields. Writing those fields directly is possible because this class
 * is in the same package as the activity. The static helpers can also be called alone with an
 * instance and a value, without going through the providers.
 */
package com.landavo.base.v5.base;

import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.landavo.base.v5.rest.CabChargeApiService;
import com.landavo.base.v5.rest.CabsApiService;
import com.landavo.base.v5.rest.GPayApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CabsBaseActivity_MembersInjector implements MembersInjector<CabsBaseActivity> {
  private final Provider<SharedPreferencesHelper> sharedPreferencesHelperProvider;

  private final Provider<CabsApiService> cabsApiServiceProvider;

  private final Provider<CabChargeApiService> cabChargeApiServiceProvider;

  private final Provider<GPayApiService> gPayApiServiceProvider;

  public CabsBaseActivity_MembersInjector(
      Provider<SharedPreferencesHelper> sharedPreferencesHelperProvider,
      Provider<CabsApiService> cabsApiServiceProvider,
      Provider<CabChargeApiService> cabChargeApiServiceProvider,
      Provider<GPayApiService> gPayApiServiceProvider) {
    this.sharedPreferencesHelperProvider = sharedPreferencesHelperProvider;
    this.cabsApiServiceProvider = cabsApiServiceProvider;
    this.cabChargeApiServiceProvider = cabChargeApiServiceProvider;
    this.gPayApiServiceProvider = gPayApiServiceProvider;
  }

  /**
   * Static factory that has the same effect as the constructor and returns the injector as its
   * interface type.
   */
  public static MembersInjector<CabsBaseActivity> create(
      Provider<SharedPreferencesHelper> sharedPreferencesHelperProvider,
      Provider<CabsApiService> cabsApiServiceProvider,
      Provider<CabChargeApiService> cabChargeApiServiceProvider,
      Provider<GPayApiService> gPayApiServiceProvider) {
    return new CabsBaseActivity_MembersInjector(
        sharedPreferencesHelperProvider,
        cabsApiServiceProvider,
        cabChargeApiServiceProvider,
        gPayApiServiceProvider);
  }

  @Override
  public void injectMembers(CabsBaseActivity instance) {
    // The fields are set in a fixed order: preferences first, then the three API services. Whether
    // each get() returns a shared or a new object depends on how that provider is scoped.
    injectSharedPreferencesHelper(instance, sharedPreferencesHelperProvider.get());
    injectCabsApiService(instance, cabsApiServiceProvider.get());
    injectCabChargeApiService(instance, cabChargeApiServiceProvider.get());
    injectGPayApiService(instance, gPayApiServiceProvider.get());
  }

  /**
   * Assigns the field and does nothing else, so any value passed, including null, replaces the
   * current one.
   */
  public static void injectSharedPreferencesHelper(
      CabsBaseActivity instance, SharedPreferencesHelper sharedPreferencesHelper) {
    instance.sharedPreferencesHelper = sharedPreferencesHelper;
  }

  public static void injectCabsApiService(
      CabsBaseActivity instance, CabsApiService cabsApiService) {
    instance.cabsApiService = cabsApiService;
  }

  public static void injectCabChargeApiService(
      CabsBaseActivity instance, CabChargeApiService cabChargeApiService) {
    instance.cabChargeApiService = cabChargeApiService;
  }

  public static void injectGPayApiService(
      CabsBaseActivity instance, GPayApiService gPayApiService) {
    instance.gPayApiService = gPayApiService;
  }
}
