/*
 * Shows a screen of shortcuts to manufacturer-specific settings pages that let the app keep
 * running in the background. On setup, checkRom reveals only the section matching
 * Build.MANUFACTURER. Each public method that takes a View opens either the battery-optimization
 * request or a vendor system activity by explicit component name. Vendor shortcuts log and swallow
 * the exception raised when the target activity is absent, and two of them retry a second activity
 * in the same package.
 */
package com.evsatro.runfast.ui.pushSetting

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import com.evsatro.runfast.R
import com.evsatro.runfast.base.BaseActivityNoP
import com.evsatro.runfast.databinding.KeepAliveSettingActivityBinding

class KeepAliveSettingActivity : BaseActivityNoP<KeepAliveSettingActivityBinding>() {
    override fun getViewBinding(): KeepAliveSettingActivityBinding {
        return KeepAliveSettingActivityBinding.inflate(layoutInflater)
    }

    override fun initView() {
        binding.rlHead.tvTitle.text = "后台权限设置"
    }

    override fun initVariables() {
        checkRom()
    }

    private fun checkRom() {
        val phoneManufacturer = Build.MANUFACTURER
        // The manufacturer name is matched case-insensitively, and HUAWEI and HONOR share one
        // section. Any other maker leaves all four sections as the layout set them.
        if (phoneManufacturer.equals("HUAWEI", ignoreCase = true) ||
            phoneManufacturer.equals("HONOR", ignoreCase = true)
        ) {
            binding.llHuawei.visibility = View.VISIBLE
        } else if (phoneManufacturer.equals("OPPO", ignoreCase = true)) {
            binding.llOppo.visibility = View.VISIBLE
        } else if (phoneManufacturer.equals("VIVO", ignoreCase = true)) {
            binding.llVivo.visibility = View.VISIBLE
        } else if (phoneManufacturer.equals("Xiaomi", ignoreCase = true)) {
            binding.llXiaomi.visibility = View.VISIBLE
        }
    }

    override fun fetchData() {

    }

    fun batteryIgnore(view: View) {
        // Battery-optimization exemption exists from Android M on, so older devices get only a
        // toast; on newer ones the system request opens unless the app is already exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                // The request must carry this app's package URI to name which app is to be
                // exempted.
                intent.data = Uri.parse("package:$packageName")
                // Starting can fail where no activity handles this request, so the error is only
                // logged.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                toast("已开启")
            }
        } else {
            toast("无需开启")
        }
    }

    fun miuiHiddenAppsConfig(view: View) {
        try {
            // The intent is built here instead of through showActivity because this MIUI page also
            // receives the package name and app label as extras.
            val intent = Intent()
            intent.component = ComponentName(
                "com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
            )
            intent.putExtra("package_name", packageName)
            intent.putExtra("package_label", getString(R.string.app_name))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the MIUI security center's autostart page; if it cannot be started, the error is only
     * logged.
     */
    fun miuiAutoStartManagement(view: View) {
        try {
            showActivity(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun miuiLockAppManage(view: View) {
        try {
            showActivity(
                "com.miui.securitycenter",
                "com.miui.securityscan.ui.settings.SettingsActivity"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun vivoBgStartUpManager(view: View) {
        try {
            showActivity(
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            )
        } catch (e: Exception) {
            // If the first vivo page cannot be started, the permission manager's tab activity in
            // the same package is tried instead.
            e.printStackTrace()
            try {
                showActivity(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.PurviewTabActivity"
                )
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
    }

    fun vivoStartupManager(view: View) {
        try {
            showActivity(
                "com.vivo.appfilter",
                "com.vivo.appfilter.activity.StartupManagerActivityRom30"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun vivoStatusbarSetting(view: View) {
        try {
            // This vivo status bar page is addressed inside the system UI package rather than a
            // vivo package.
            showActivity(
                "com.android.systemui",
                "com.vivo.systemui.statusbar.notification.settings.StatusbarSettingActivity"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun vivoPowerSavingManager(view: View) {
        try {
            showActivity("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun huaweiStartupNormalAppList(view: View) {
        try {
            showActivity(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )
        } catch (e: Exception) {
            // Falls back to the boot-start activity when the startup list activity cannot be
            // started.
            e.printStackTrace()
            try {
                showActivity(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"
                )
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }
    }

    fun huaweiHighPowerApplications(view: View) {
        try {
            // The nested settings class is written with an escaped dollar sign, since a bare $
            // would start a Kotlin string template.
            showActivity(
                "com.android.settings",
                "com.android.settings.Settings\$HighPowerApplicationsActivity"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun huaweiPowerSetting(view: View) {
        try {
            showActivity(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.power.ui.PowerSettingActivity"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun oppoStartupAppList(view: View) {
        try {
            showActivity(
                "com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Launches a package's default entry; getLaunchIntentForPackage returns null when the package
     * has no launcher activity.
     */
    private fun showActivity(packageName: String) {
        startActivity(
            packageManager.getLaunchIntentForPackage(
                packageName
            )
        )
    }

    /**
     * Builds an explicit intent for the given component. startActivity throws
     * ActivityNotFoundException when that component does not exist, so every caller wraps this
     * call in try/catch.
     */
    private fun showActivity(packageName: String, activityName: String) {
        val intent = Intent()
        intent.component = ComponentName(packageName, activityName)
        // NEW_TASK lets the vendor screen open in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
