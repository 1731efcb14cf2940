/*
 * Holds one immutable snapshot of the settings screen: device and connection details, backend
 * account, OTA progress, model, language and summary template choices, upload toggles, unbind
 * dialog flags and charge and discharge switch state. Every field has a default, so a no-argument
 * constructor gives a starting state. The one method merges the two firmware versions into a
 * single display label.
 */
package com.telvovex.app.presentation.screens.settings

import com.telvovex.app.data.repository.LanguageOption
import com.telvovex.app.data.repository.ModelOption
import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.presentation.viewmodel.OtaUpgradeState

data class SettingsUiState(
  val deviceInfo: DeviceInfo? = null,
  val puyuanFirmwareVersion: String? = null,
  val isConnected: Boolean = false,
  val error: String? = null,
  val backendUserName: String = "",
  val backendUserEmail: String = "",
  val isBackendLoggedIn: Boolean = false,
  val otaState: OtaUpgradeState = OtaUpgradeState.Idle,
  val asrModel: String = "",
  val modelOptions: List<ModelOption> = emptyList(),
  val languageOptions: List<LanguageOption> = emptyList(),
  val summarizeTemplate: String = "1",
  val summarizeTemplateOptions: List<ModelOption> = emptyList(),
  val autoUploadEnabled: Boolean = true,
  val mobileNetworkUploadEnabled: Boolean = false,
  val isUnbinding: Boolean = false,
  val showUnbindConfirmDialog: Boolean = false,
  val unbindSuccess: Boolean = false,
  val navigateToOtaUpdate: Boolean = false,
  /**
   * 充电使能开关状态。
   */
  val chargeEnabled: Boolean? = null,
  /**
   * 放电使能开关状态。
   */
  val dischargeOn: Boolean = false,
  /**
   * 放电开关操作进行中标记。
   */
  val isDischargePending: Boolean = false,
  val dischargeErrorMessage: String? = null
) {
  /**
   * Blank versions count as absent, so the takeIf calls turn empty or whitespace-only strings into
   * null before any case is chosen.
   */
  fun getDisplayedFirmwareVersion(): String? {
    val deviceVersion = deviceInfo?.firmwareVersion?.takeIf { it.isNotBlank() }
    val puyuanVersion = puyuanFirmwareVersion?.takeIf { it.isNotBlank() }

    // Cases are tried in order with the combined one first: DSP "1.2" and MCU "3.4" give "DSP 1.2
    // - MCU 3.4", DSP alone gives "DSP 1.2", and neither gives null.
    return when {
      deviceVersion != null && puyuanVersion != null -> "DSP $deviceVersion - MCU $puyuanVersion"
      deviceVersion != null -> "DSP $deviceVersion"
      puyuanVersion != null -> "MCU $puyuanVersion"
      else -> null
    }
  }
}
