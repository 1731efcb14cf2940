package com.telvovex.app.presentation.screens.bindphone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.telvovex.app.presentation.localization.AppText

/**
 * Each lambda is built once and kept in a val, so every use passes the same instance and Compose
 * can skip content whose lambda is unchanged.
 */
public object BindPhoneScreenSlots {
  // Content of the sign-out TextButton
  internal val signOutLabel: @Composable RowScope.() -> Unit = {
    AppText(
      "\u9000\u51fa\u767b\u5f55",
      color = MaterialTheme.colorScheme.outline,
      fontSize = 14.sp,
    )
  }

  // Label of the phone number field
  internal val phoneLabel: @Composable () -> Unit = {
    AppText("\u624b\u673a\u53f7")
  }

  // Label of the SMS verification code field
  internal val smsCodeLabel: @Composable () -> Unit = {
    AppText("\u77ed\u4fe1\u9a8c\u8bc1\u7801")
  }
}
