package com.galnolor.mobile;

import com.galnolor.mobile.services.svc_gpsmon;
import com.galnolor.mobile.services.svc_push;
import com.galnolor.mobile.services.svc_sms;

/**
 * Static forwarders, one overload per receiver type. Each calls the same-named method on the
 * passed object and adds no checks of its own.
 */
public final class Permissions {
  /**
   * Returns the platform permission-check result for the given permission unchanged.
   */
  public static int checkSelfPermission(MainTerminal mainTerminal, String permission) {
    return mainTerminal.checkSelfPermission(permission);
  }

  public static int checkSelfPermission(svc_gpsmon.PermissionsTask permissionsTask, String permission) {
    return permissionsTask.checkSelfPermission(permission);
  }

  public static int checkSelfPermission(svc_gpsmon service, String permission) {
    return service.checkSelfPermission(permission);
  }

  public static int checkSelfPermission(svc_push.PermissionsTask permissionsTask, String permission) {
    return permissionsTask.checkSelfPermission(permission);
  }

  public static int checkSelfPermission(svc_push service, String permission) {
    return service.checkSelfPermission(permission);
  }

  public static int checkSelfPermission(svc_sms.PermissionsTask permissionsTask, String permission) {
    return permissionsTask.checkSelfPermission(permission);
  }

  public static int checkSelfPermission(svc_sms service, String permission) {
    return service.checkSelfPermission(permission);
  }

  /**
   * Returns nothing; the permissions and requestCode are handed on unchanged to the receiver's own
   * requestPermissions.
   */
  public static void requestPermissions(MainTerminal mainTerminal, String[] permissions, int requestCode) {
    mainTerminal.requestPermissions(permissions, requestCode);
  }

  public static void requestPermissions(svc_gpsmon.PermissionsTask permissionsTask, String[] permissions, int requestCode) {
    permissionsTask.requestPermissions(permissions, requestCode);
  }

  public static void requestPermissions(svc_push.PermissionsTask permissionsTask, String[] permissions, int requestCode) {
    permissionsTask.requestPermissions(permissions, requestCode);
  }

  public static void requestPermissions(svc_sms.PermissionsTask permissionsTask, String[] permissions, int requestCode) {
    permissionsTask.requestPermissions(permissions, requestCode);
  }
}
