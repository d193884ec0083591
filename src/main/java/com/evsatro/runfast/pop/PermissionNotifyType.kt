/*
 * Each value is the SharedPreferences key that PermissionNotifyPop.show checks before showing.
 */
package com.evsatro.runfast.pop

enum class PermissionNotifyType(val value: String) {
    LOCATION("location_permission"),
    CAMERA("camera_permission"),
    STORAGE("storage_permission"),
    CAMERA_STORAGE("camera_storage_permission"),
}
