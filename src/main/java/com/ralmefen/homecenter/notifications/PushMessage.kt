/*
 * Holds one push payload that PushReceiver deserializes with Gson. Every field either has a
 * private setter or is private, and the class never assigns them beyond their defaults, so their
 * values come from Gson's reflective field writes. category picks the localized button texts.
 * equals, hashCode and toString each cover all eight fields.
 */
package com.ralmefen.homecenter.notifications

import android.content.res.Resources
import com.ralmefen.homecenter.R

class PushMessage {
    var action: String? = null
        private set
    var body: String? = null
        private set
    /**
     * Stays null when the payload carries no category, and both button-text methods then throw.
     */
    private var category: PushCategory? = null
    var from: String? = null
        private set
    var id: Int = 0
        private set
    private var serialNumber: String? = null
    var title: String? = null
        private set
    private var type: String? = null

    /**
     * A null category throws NoWhenBranchMatchedException. This propagates out of
     * PushReceiver.showNewNotification, so no notification is posted.
     */
    fun getPositiveButtonText(res: Resources): String =
            when (category) {
                PushCategory.RUN_CANCEL -> res.getString(R.string.run)
                PushCategory.YES_NO -> res.getString(R.string.yes)
                else -> throw NoWhenBranchMatchedException()
            }

    fun getNegativeButtonText(res: Resources): String =
            when (category) {
                PushCategory.RUN_CANCEL -> res.getString(R.string.cancel)
                PushCategory.YES_NO -> res.getString(R.string.no)
                else -> throw NoWhenBranchMatchedException()
            }

    /**
     * Private fields such as serialNumber and type take part too, so two messages differing only
     * in those are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PushMessage) return false

        if (action != other.action) return false
        if (body != other.body) return false
        if (category != other.category) return false
        if (from != other.from) return false
        if (id != other.id) return false
        if (serialNumber != other.serialNumber) return false
        if (title != other.title) return false
        if (type != other.type) return false

        return true
    }

    /**
     * Uses the usual multiply-by-31 fold, where null fields add 0 and id is added directly. For
     * example, all fields null with id 5 gives 5, then 155, 4805 and finally 148955.
     */
    override fun hashCode(): Int {
        var result = action?.hashCode() ?: 0
        result = 31 * result + (body?.hashCode() ?: 0)
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + (from?.hashCode() ?: 0)
        result = 31 * result + id
        result = 31 * result + (serialNumber?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PushMessage(action=$action, body=$body, category=$category, from=$from, id=$id, serialNumber=$serialNumber, title=$title, type=$type)"
    }
}
