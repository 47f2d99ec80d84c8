package com.renriro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds one shared instance of each composable lambda so every reader gets the same object.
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
    val channelInviteTitle: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1556359702, false, ChannelInviteTitle) as Function2<Composer?, Int, Unit>

    @JvmField
    val removedTitle: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(2008251089, false, RemovedTitle) as Function2<Composer?, Int, Unit>

    @JvmField
    val adminTitle: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1236846992, false, AdminTitle) as Function2<Composer?, Int, Unit>

    @JvmField
    val inviteToChannelRow: Function3<RowScope, Composer?, Int, Unit> =
        erased(InviteToChannelRow)

    @JvmField
    val muteUnmuteRow: Function3<RowScope, Composer?, Int, Unit> =
        erased(MuteUnmuteRow)

    /**
     * banUserRow through blockFromChannelRow wrap the four action rows (ban, promote, remove,
     * block) and are Function3 because they take a RowScope receiver.
     */
    @JvmField
    val banUserRow: Function3<RowScope, Composer?, Int, Unit> =
        erased(BanUserRow)

    @JvmField
    val promoteToAdminRow: Function3<RowScope, Composer?, Int, Unit> =
        erased(PromoteToAdminRow)

    @JvmField
    val removeFromChannelRow: Function3<RowScope, Composer?, Int, Unit> =
        erased(RemoveFromChannelRow)

    @JvmField
    val blockFromChannelRow: Function3<RowScope, Composer?, Int, Unit> =
        erased(BlockFromChannelRow)

    @JvmField
    val pinRequestTitle: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1486783267, false, PinRequestTitle) as Function2<Composer?, Int, Unit>

    @JvmField
    val kickUserRow: Function3<RowScope, Composer?, Int, Unit> =
        erased(KickUserRow)

    @JvmField
    val okButtonLabel: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(1453443538, false, OkButtonLabel) as Function2<Composer?, Int, Unit>

    @JvmField
    val demoteAdminRow: Function3<RowScope, Composer?, Int, Unit> =
        erased(DemoteAdminRow)

    @JvmField
    val acceptInviteRow: Function3<RowScope, Composer?, Int, Unit> =
        erased(AcceptInviteRow)

    @JvmField
    val dismissButtonLabel: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(-1078045470, false, DismissButtonLabel) as Function2<Composer?, Int, Unit>

    @JvmField
    val grantPinRow: Function3<RowScope, Composer?, Int, Unit> =
        erased(GrantPinRow)

    @JvmField
    val denyPinRow: Function3<RowScope, Composer?, Int, Unit> =
        erased(DenyPinRow)

    private fun <T> erased(lambda: Any): T = lambda as T
}
