/*
 * Holds fixed composable slot contents for the authentication screen: field labels, a back-arrow
 * icon, an empty slot and button texts. Each is created once as a shared lambda instance, and
 * callers pass them as slot arguments. None captures outer state, so every use reads the same
 * object.
 */
package com.telvovex.app.presentation.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.localizedText

/**
 * Each value is built once, on first access to the object. The false flag creates the instance
 * untracked, which fits because no block reads outer state.
 */
internal object AuthScreenSlots {
    val `lambda-1` = composableLambdaInstance(-2029313906, false, @Composable {
        AppText("手机号")
    })

    val `lambda-2` = composableLambdaInstance(-1426784398, false, @Composable {
        AppText("短信验证码")
    })

    val `lambda-3` = composableLambdaInstance(180167587, false, @Composable {
        // Unlike the labels, the content description comes from localizedText, because Icon takes
        // a String here rather than a composable.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            localizedText("返回手机号登录")
        )
    })

    /**
     * Renders nothing, for a slot that must be supplied but should stay blank.
     */
    val `lambda-4` = composableLambdaInstance(252372806, false, @Composable { })

    val `lambda-5` = composableLambdaInstance(-1677963923, false, @Composable {
        AppText("登录", fontWeight = FontWeight.SemiBold)
    })

    val `lambda-6` = composableLambdaInstance(-261880028, false, @Composable {
        AppText("注册", fontWeight = FontWeight.SemiBold)
    })

    val `lambda-7` = composableLambdaInstance(1477526153, false, @Composable {
        AppText("邮箱")
    })

    val `lambda-8` = composableLambdaInstance(1368816703, false, @Composable {
        AppText("验证码")
    })

    val `lambda-9` = composableLambdaInstance(-1549671872, false, @Composable {
        AppText("密码")
    })

    val `lambda-10` = composableLambdaInstance(-641438755, false, @Composable {
        AppText("确认密码")
    })

    val `lambda-11` = composableLambdaInstance(-686206924, false, @Composable {
        AppText("图形验证码")
    })

    /**
     * For Row-scoped button slots, whose receiver they ignore: taking none, they run when wrapped
     * again (the Compose compiler makes each inner lambda a ComposableLambda too, and a
     * ComposableLambda calls another only as a function of no parameters).
     */
    val `lambda-12` = composableLambdaInstance(-707640690, false, @Composable {
        // Only this slot sets a font size, 12 sp.
        AppText("看不清？换一张", fontSize = 12.sp)
    })

    /**
     * The confirm and cancel texts take contrasting scheme colors, primary and onSurfaceVariant.
     * Both are read from MaterialTheme during composition, so they follow theme changes.
     */
    val `lambda-13` = composableLambdaInstance(-438782866, false, @Composable {
        AppText("同意并继续", color = MaterialTheme.colorScheme.primary)
    })

    val `lambda-14` = composableLambdaInstance(-28172500, false, @Composable {
        AppText("取消", color = MaterialTheme.colorScheme.onSurfaceVariant)
    })

    /**
     * The agreement title uses the same SemiBold weight as the login and register texts.
     */
    val `lambda-15` = composableLambdaInstance(1286172039, false, @Composable {
        AppText("用户协议与隐私政策", fontWeight = FontWeight.SemiBold)
    })
}
