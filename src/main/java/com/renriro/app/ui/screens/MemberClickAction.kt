/*
 * Passes a member's device id to the click callback, and does nothing when that id equals
 * myDeviceId.
 */
package com.renriro.app.ui.screens

import com.renriro.app.data.Member

internal class MemberClickAction(
    private val member: Member,
    private val myDeviceId: String,
    private val onMemberClick: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (member.deviceId != myDeviceId) {
            onMemberClick(member.deviceId)
        }
    }
}
