package com.renriro.app.ui.screens

import com.renriro.app.data.Member

internal class MemberClickAction(val m: Member, val myDeviceId: String, val onMemberClick: (String) -> Unit) :
() -> Unit {

  /**
   * Passes the member's deviceId; your own device never triggers the callback.
   */
  override operator fun invoke() {
    // Clicking on yourself does nothing
    if (m.deviceId != myDeviceId) onMemberClick(m.deviceId)
  }
}
