package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// The lambda objects `ComposableSingletons$AccountDialogsKt` wraps, one per entry, as the compiler
// would name them: each INSTANCE is the text lambda of a ComposableSingletonsAccountDialogsN object,
// or calls the account dialog label composable of that slot.

internal object `ComposableSingletons$AccountDialogsKt$1` { val INSTANCE = ComposableSingletonsAccountDialogs1.getLambda1() }
internal object `ComposableSingletons$AccountDialogsKt$2` { val INSTANCE = ComposableSingletonsAccountDialogs2.getLambda10() }
internal object `ComposableSingletons$AccountDialogsKt$3` { val INSTANCE: @Composable RowScope.() -> Unit = { AccountDialogCancelLabel() } }
internal object `ComposableSingletons$AccountDialogsKt$4` { val INSTANCE: @Composable () -> Unit = { ChangeNicknameTitle() } }
internal object `ComposableSingletons$AccountDialogsKt$5` { val INSTANCE: @Composable () -> Unit = { NicknameFieldLabel() } }
internal object `ComposableSingletons$AccountDialogsKt$6` { val INSTANCE: @Composable () -> Unit = { NicknamePlaceholder() } }
internal object `ComposableSingletons$AccountDialogsKt$7` { val INSTANCE: @Composable () -> Unit = { BindPhoneEmptyContent() } }
internal object `ComposableSingletons$AccountDialogsKt$8` { val INSTANCE: @Composable RowScope.() -> Unit = { PhoneBindCancelLabel() } }
internal object `ComposableSingletons$AccountDialogsKt$9` { val INSTANCE: @Composable () -> Unit = { BindPhoneLabel() } }
internal object `ComposableSingletons$AccountDialogsKt$10` { val INSTANCE = ComposableSingletonsAccountDialogs10.getLambda18() }
internal object `ComposableSingletons$AccountDialogsKt$11` { val INSTANCE = ComposableSingletonsAccountDialogs11.getLambda19() }
internal object `ComposableSingletons$AccountDialogsKt$12` { val INSTANCE = ComposableSingletonsAccountDialogs12.getLambda2() }
internal object `ComposableSingletons$AccountDialogsKt$13` { val INSTANCE = ComposableSingletonsAccountDialogs13.getLambda20() }
internal object `ComposableSingletons$AccountDialogsKt$14` { val INSTANCE = ComposableSingletonsAccountDialogs14.getLambda21() }
internal object `ComposableSingletons$AccountDialogsKt$15` { val INSTANCE = ComposableSingletonsAccountDialogs15.getLambda22() }
internal object `ComposableSingletons$AccountDialogsKt$16` { val INSTANCE = ComposableSingletonsAccountDialogs16.getLambda23() }
internal object `ComposableSingletons$AccountDialogsKt$17` { val INSTANCE = ComposableSingletonsAccountDialogs17.getLambda24() }
internal object `ComposableSingletons$AccountDialogsKt$18` { val INSTANCE = ComposableSingletonsAccountDialogs18.getLambda25() }
internal object `ComposableSingletons$AccountDialogsKt$19` { val INSTANCE = ComposableSingletonsAccountDialogs19.getLambda3() }
internal object `ComposableSingletons$AccountDialogsKt$20` { val INSTANCE = ComposableSingletonsAccountDialogs20.getLambda4() }
internal object `ComposableSingletons$AccountDialogsKt$21` { val INSTANCE: @Composable () -> Unit = { AccountNameLabel() } }
internal object `ComposableSingletons$AccountDialogsKt$22` { val INSTANCE: @Composable () -> Unit = { AccountExampleText() } }
internal object `ComposableSingletons$AccountDialogsKt$23` { val INSTANCE: @Composable RowScope.() -> Unit = { EditProfileCancelLabel() } }
internal object `ComposableSingletons$AccountDialogsKt$24` { val INSTANCE: @Composable () -> Unit = { EditProfileTitle() } }
internal object `ComposableSingletons$AccountDialogsKt$25` { val INSTANCE: @Composable () -> Unit = { NicknameLabel() } }
