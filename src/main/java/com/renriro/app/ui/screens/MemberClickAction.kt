package com.renriro.app.ui.screens

import com.renriro.app.data.Member

private class MemberClickAction(
    private val member: Member,
    private val myDeviceId: String,
    private val onMemberClick: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Clicking your own entry does nothing; only other members' device ids are passed on.
        if (member.deviceId != myDeviceId) {
            onMemberClick(member.deviceId)
        }
    }
}
