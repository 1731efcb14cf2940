/*
 * Lays out the inside of a WeChat login button: a leading graphic, an 8dp gap and a label, all
 * driven by the single isLoading flag.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.telvovex.app.R
import com.telvovex.app.presentation.localization.AppText

/**
 * 微信登录按钮内容
 */
private class WeChatLoginButtonContent(private val isLoading: Boolean) {
    /**
     * isLoading is fixed when the object is built, so showing a different loading state needs a
     * new instance.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
                    // While loading, a white 18dp spinner takes the place of the 18dp WeChat icon,
                    // so the leading slot keeps the same width.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_wechat),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color.White
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // The label follows the same flag: the loading text while isLoading is true,
                    // and the plain login text otherwise.
                    AppText(
                        text = if (isLoading) "正在打开微信..." else "微信登录"
                    )
    }
}
