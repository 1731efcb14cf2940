/*
 * Holds a fixed set of composable content lambdas. Each is stored once as a val of a singleton
 * object, so every caller gets the same instance instead of a new lambda on each composition.
 * Plain lambdas fill ordinary content slots. Those with a RowScope receiver fit only slots that
 * lay their children out in a row, such as button contents. Text goes through AppText and icon
 * descriptions through localizedText, both given the literal strings shown.
 */
@file:Suppress(
    "ktlint:standard:property-naming"
)

package com.telvovex.app.presentation.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.localizedText

internal object HomeScreenSlots {
    internal val lambda_2: @Composable (() -> Unit) =
        {
            AppText(text = "全部")
        }
    internal val lambda_3: @Composable (() -> Unit) =
        {
            AppText(text = "最近")
        }
    internal val lambda_4: @Composable (() -> Unit) =
        {
            AppText(text = "已转写")
        }
    /**
     * lambda_5 through lambda_7 take a RowScope receiver, so they can be passed only where a
     * RowScope content slot is expected. lambda_5 uses the same string as the icon description in
     * lambda_10.
     */
    internal val lambda_5: @Composable (RowScope.() -> Unit) =
        {
            AppText(text = "清除搜索")
        }
    internal val lambda_6: @Composable (RowScope.() -> Unit) =
        {
            AppText(text = "保存")
        }
    internal val lambda_7: @Composable (RowScope.() -> Unit) =
        {
            AppText(text = "取消")
        }
    internal val lambda_8: @Composable (() -> Unit) =
        {
            AppText(text = "修改标题")
        }
    internal val lambda_9: @Composable (() -> Unit) =
        {
            AppText(text = "文件标题")
        }
    internal val lambda_10: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = localizedText("清除搜索"),
                modifier = Modifier.size(20.dp)
            )
        }
    /**
     * The icon's description is null because the text beside it already labels the content. The 7
     * dp Spacer sets the gap between the 18 dp icon and that text along the row.
     */
    internal val lambda_11: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(7.dp))
            AppText(
                text = "搜索设备",
                fontWeight = FontWeight.SemiBold
            )
        }

    /**
     * This icon stands alone, so unlike lambda_11 it carries its own description for accessibility
     * services.
     */
    internal val lambda_1: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.Filled.Settings,
                contentDescription = localizedText("设置")
            )
        }

    /**
     * The AutoMirrored variant of ArrowBack flips in right-to-left layouts, so the arrow keeps
     * pointing toward "back".
     */
    internal val lambda_12: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = localizedText("返回")
            )
        }

    /**
     * This is a more compact form of the lambda_11 pattern, with a 14 dp icon, a 4 dp gap and
     * labelSmall text.
     */
    internal val lambda_13: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
            Spacer(modifier = Modifier.width(4.dp))
            AppText(
                text = "快传",
                style = MaterialTheme.typography.labelSmall
            )
        }

    internal val lambda_14: @Composable (RowScope.() -> Unit) =
        {
            AppText(
                text = "重试",
                style = MaterialTheme.typography.labelMedium
            )
        }

    /**
     * onErrorContainer is the Material content color for errorContainer backgrounds, so the tint
     * contrasts as intended only on such a surface.
     */
    internal val lambda_15: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = localizedText("关闭"),
                tint = MaterialTheme.colorScheme.onErrorContainer
            )
        }
}
