/*
 * Reports two signals that another app may be competing for the printer: a system companion
 * association whose address matches the device, and any of a fixed list of vendor packages being
 * installed. warningKeys runs both checks and turns them into warning constants, the association
 * key first. Neither check throws: an absent package counts as not installed, and any failure
 * while reading associations counts as no association. The association list comes from the API 33
 * accessor or the older address-string one, chosen by SDK version, and addresses are read
 * reflectively so AssociationInfo is never referenced statically.
 */
package com.cyritro.live.transport

import android.bluetooth.BluetoothDevice
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * 检查可能与本应用争用打印机的信号：系统中的 companion 关联与已安装的厂商应用。
 */
object CompanionAppProbe {
    /** 系统记录了本应用与该设备的 companion 关联。 */
    const val WARNING_ASSOCIATION = "association"
    /** 设备上装有打印机厂商应用。 */
    const val WARNING_VENDOR_APP = "vendor-app"

    /** 厂商应用包名候选。 */
    val VENDOR_PACKAGES = listOf(
        "com.gprinter.gprinter",
        "com.gprinter.android",
        "com.gainscha.printer",
        "com.gan.dprinter",
    )

    /**
     * Looks up each candidate with getPackageInfo and keeps only the ones found, in
     * VENDOR_PACKAGES order; the result is empty when none are installed.
     */
    fun installedVendorPackages(context: Context): List<String> {
        val pm = context.packageManager
        return VENDOR_PACKAGES.filter { name ->
            try {
                // API 33 and above use the flags-object overload; older releases fall back to the
                // deprecated int-flags overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(name, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(name, 0)
                }
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    fun hasCompanionAssociation(context: Context, device: BluetoothDevice): Boolean {
        // The companion device service does not exist before API 26, so older systems always
        // report no association.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val manager = companionManager(context) ?: return false
        val target = device.address
        // Any exception while listing or reading associations makes the whole check return false.
        return runCatching {
            // Addresses are compared ignoring case; an entry whose address cannot be read gives
            // null and never matches.
            associationsOf(manager).any { associationAddress(it)?.equals(target, ignoreCase = true) == true }
        }.getOrDefault(false)
    }

    private fun associationsOf(manager: CompanionDeviceManager): List<Any> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 起返回 AssociationInfo 列表。
            manager.myAssociations
        } else {
            // 更早版本只有返回 MAC 地址字符串的旧接口。
            @Suppress("DEPRECATION")
            manager.associations
        }

    /** 通过反射读取关联对象的 MAC 地址，避免静态引用 AssociationInfo (API 33 类)。 */
    private fun associationAddress(association: Any): String? =
        // Before API 33, entries are already address strings and are used as they are.
        association as? String ?: runCatching {
            // A missing method, a failed invoke or a null address all produce null.
            association.javaClass.getMethod("getDeviceMacAddress").invoke(association)?.toString()
        }.getOrNull()

    private fun companionManager(context: Context): CompanionDeviceManager? =
        context.getSystemService(Context.COMPANION_DEVICE_SERVICE) as? CompanionDeviceManager

    /**
     * Both probes run again on every call, and the package lookups are repeated each time; an
     * empty list means no warnings.
     */
    fun warningKeys(context: Context, device: BluetoothDevice): List<String> {
        val keys = mutableListOf<String>()
        if (hasCompanionAssociation(context, device)) keys += WARNING_ASSOCIATION
        if (installedVendorPackages(context).isNotEmpty()) keys += WARNING_VENDOR_APP
        return keys
    }
}
