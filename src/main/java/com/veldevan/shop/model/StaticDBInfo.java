/*
 * Pairs a database type with the folder name StaticDB uses under its cache folder: for APP the
 * name is fixed, and for every other type it is the given app name.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;

import com.veldevan.shop.service.DebugService;

public class StaticDBInfo {

  private StaticDB.StaticDBType type;
  private String name;

  public StaticDBInfo(@NonNull StaticDB.StaticDBType type, @NonNull String appName) {
    this.type = type;

    // The app database name does not depend on the given name.
    if (type == StaticDB.StaticDBType.APP) {
      // Under unit tests APP resolves to "unit_test_app"; otherwise it resolves to "app".
      appName = DebugService.instance.isRunningUnitTests() ? "unit_test_app" : type.getValue();
    }

    this.name = appName;
  }

  @NonNull
  public StaticDB.StaticDBType getType() {
    return type;
  }

  @NonNull
  public String getName() {
    return name;
  }
}
