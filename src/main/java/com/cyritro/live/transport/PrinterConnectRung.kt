package com.cyritro.live.transport

import android.content.res.Resources

/**
 * 连接阶梯的一级：[code] 是该级失败时携带的错误码；[name] 作为通道名写入日志和控制台。
 */
enum class PrinterConnectRung(val code: String, val labelZh: String, val labelEn: String) {
    SPP_INSECURE(PrinterErrorCodes.SPP_INSECURE_FAILED, "经典蓝牙 SPP（非加密）", "Classic SPP (insecure)"),
    SPP_SECURE(PrinterErrorCodes.SPP_SECURE_FAILED, "经典蓝牙 SPP（加密）", "Classic SPP (secure)"),
    RFCOMM_CHANNEL(PrinterErrorCodes.RFCOMM_CHANNEL_FAILED, "RFCOMM 通道 1", "RFCOMM channel 1");

    /** The label in the screen's language: Chinese under a zh locale, English otherwise. */
    fun label(resources: Resources): String =
        if (resources.configuration.locales[0].language.startsWith("zh")) labelZh else labelEn
}
