package com.renriro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds one shared instance of each composable lambda so every reader gets the same object. Field
 * suffixes do not follow the wrapped lambda's number: lambda_10 wraps MainActivityLambda2 and
 * lambda_14 wraps MainActivityLambda6.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsMainActivity {
    /**
     * Lambdas with no receiver are cast to Function2 (Composer, Int). RowScope lambdas are Function3
     * with the receiver first. They are composable lambdas already: wrapped once more, the wrapper
     * would cast them to Function3 on each call, and Kotlin's checked cast, which compares arities,
     * refuses a composable lambda as arity 2. So they are kept as they are, through the unchecked
     * [erased].
     */
    @JvmField
    val lambda_1: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1556359702, false, MainActivityLambda1) as Function2<Composer?, Int, Unit>

    @JvmField
    val lambda_10: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(2008251089, false, MainActivityLambda2) as Function2<Composer?, Int, Unit>

    @JvmField
    val lambda_11: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1236846992, false, MainActivityLambda3) as Function2<Composer?, Int, Unit>

    @JvmField
    val lambda_12: Function3<RowScope, Composer?, Int, Unit> =
        erased(MainActivityLambda4)

    @JvmField
    val lambda_13: Function3<RowScope, Composer?, Int, Unit> =
        erased(MainActivityLambda5)

    /**
     * lambda_14 through lambda_17 wrap the four action rows (ban, promote, remove, block) and are
     * Function3 because they take a RowScope receiver.
     */
    @JvmField
    val lambda_14: Function3<RowScope, Composer?, Int, Unit> =
        erased(MainActivityLambda6)

    @JvmField
    val lambda_15: Function3<RowScope, Composer?, Int, Unit> =
        erased(MainActivityLambda7)

    @JvmField
    val lambda_16: Function3<RowScope, Composer?, Int, Unit> =
        erased(MainActivityLambda8)

    @JvmField
    val lambda_17: Function3<RowScope, Composer?, Int, Unit> =
        erased(MainActivityLambda9)

    @JvmField
    val lambda_2: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1486783267, false, MainActivityLambda10) as Function2<Composer?, Int, Unit>

    @JvmField
    val lambda_3: Function3<RowScope, Composer?, Int, Unit> =
        erased(MainActivityLambda11)

    @JvmField
    val lambda_4: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1453443538, false, MainActivityLambda12) as Function2<Composer?, Int, Unit>

    @JvmField
    val lambda_5: Function3<RowScope, Composer?, Int, Unit> =
        erased(MainActivityLambda13)

    @JvmField
    val lambda_6: Function3<RowScope, Composer?, Int, Unit> =
        erased(MainActivityLambda14)

    @JvmField
    val lambda_7: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1078045470, false, MainActivityLambda15) as Function2<Composer?, Int, Unit>

    @JvmField
    val lambda_8: Function3<RowScope, Composer?, Int, Unit> =
        erased(MainActivityLambda16)

    @JvmField
    val lambda_9: Function3<RowScope, Composer?, Int, Unit> =
        erased(MainActivityLambda17)

    private fun <T> erased(lambda: Any): T = lambda as T
}
