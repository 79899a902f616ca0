/*
 * Chooses the button-label pair a PushMessage shows: run/cancel or yes/no.
 */
package com.ralmefen.homecenter.notifications

enum class PushCategory {
    RUN_CANCEL,
    YES_NO
}
