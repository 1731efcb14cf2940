/*
 * Holds one object whose fields each wrap a singleton lambda class in a Compose ComposableLambda.
 * Every dialog that reads a field reuses the same instance, so no new lambda is allocated on each
 * composition. The fields are built once, in declaration order, when the object is first accessed,
 * and none of them depends on another. A caller reads a field and invokes it with a Composer and a
 * changed-flags Int. The three-argument fields also take a RowScope receiver.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambdas used by the account dialogs.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$AccountDialogsKt` {
    /**
     * The first argument is the group key that the Composer uses to identify this lambda's
     * content, and every key in this object is distinct. The false argument turns off tracking,
     * because the block is a fixed INSTANCE that is never swapped. The cast narrows the returned
     * ComposableLambda to the RowScope function type that callers expect.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit>  = composableLambdaInstance(203370107, false, `ComposableSingletons$AccountDialogsKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Two-argument fields take no receiver, only the Composer and the changed flags. The number in
     * a field name does not match the suffix of the class it wraps. For example, lambda_2 wraps
     * class $12 and lambda_10 wraps class $2, so check the class name before editing a field.
     */
    internal val lambda_2: Function2<Composer, Int, Unit>  = composableLambdaInstance(-1354145516, false, `ComposableSingletons$AccountDialogsKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit>  = composableLambdaInstance(-1443199488, false, `ComposableSingletons$AccountDialogsKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit>  = composableLambdaInstance(-1412677435, false, `ComposableSingletons$AccountDialogsKt$20`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit>  = composableLambdaInstance(-1319082858, false, `ComposableSingletons$AccountDialogsKt$21`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit>  = composableLambdaInstance(1102670901, false, `ComposableSingletons$AccountDialogsKt$22`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Like lambda_1 and lambda_3, this field has a RowScope receiver, so it can only be passed
     * where a Row-scoped slot is expected. The other fields of this kind are lambda_11, lambda_16
     * and lambda_18.
     */
    internal val lambda_7: Function3<RowScope, Composer, Int, Unit>  = composableLambdaInstance(1788823713, false, `ComposableSingletons$AccountDialogsKt$23`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit>  = composableLambdaInstance(1989137980, false, `ComposableSingletons$AccountDialogsKt$24`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit>  = composableLambdaInstance(-1366399871, false, `ComposableSingletons$AccountDialogsKt$25`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit>  = composableLambdaInstance(752228052, false, `ComposableSingletons$AccountDialogsKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_11: Function3<RowScope, Composer, Int, Unit>  = composableLambdaInstance(396040091, false, `ComposableSingletons$AccountDialogsKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit>  = composableLambdaInstance(1167312118, false, `ComposableSingletons$AccountDialogsKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit>  = composableLambdaInstance(-1457382203, false, `ComposableSingletons$AccountDialogsKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit>  = composableLambdaInstance(-1968394362, false, `ComposableSingletons$AccountDialogsKt$6`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit>  = composableLambdaInstance(-1890224332, false, `ComposableSingletons$AccountDialogsKt$7`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit>  = composableLambdaInstance(-1556519629, false, `ComposableSingletons$AccountDialogsKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17: Function2<Composer, Int, Unit>  = composableLambdaInstance(-1118499528, false, `ComposableSingletons$AccountDialogsKt$9`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_18: Function3<RowScope, Composer, Int, Unit>  = composableLambdaInstance(-348503112, false, `ComposableSingletons$AccountDialogsKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit>  = composableLambdaInstance(-1120020845, false, `ComposableSingletons$AccountDialogsKt$11`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_20: Function2<Composer, Int, Unit>  = composableLambdaInstance(949382626, false, `ComposableSingletons$AccountDialogsKt$13`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_21: Function2<Composer, Int, Unit>  = composableLambdaInstance(-1206744797, false, `ComposableSingletons$AccountDialogsKt$14`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_22: Function2<Composer, Int, Unit>  = composableLambdaInstance(-2138913781, false, `ComposableSingletons$AccountDialogsKt$15`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit>  = composableLambdaInstance(291836684, false, `ComposableSingletons$AccountDialogsKt$16`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_24: Function2<Composer, Int, Unit>  = composableLambdaInstance(-967705110, false, `ComposableSingletons$AccountDialogsKt$17`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * This is the last field, and it wraps class $18. Across the twenty-five fields, each of the
     * classes $1 to $25 appears exactly once.
     */
    internal val lambda_25: Function2<Composer, Int, Unit>  = composableLambdaInstance(1463045355, false, `ComposableSingletons$AccountDialogsKt$18`.INSTANCE) as Function2<Composer, Int, Unit>
}
