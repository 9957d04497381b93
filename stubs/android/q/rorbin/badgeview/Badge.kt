// Stand-in for the Badge interface of q.rorbin.badgeview (BadgeView, not served by any registry):
// only the members this app calls.
package q.rorbin.badgeview

/** A badge's settings; each setter returns the badge so calls can be chained. */
interface Badge {
    fun setBadgeBackgroundColor(color: Int): Badge
    fun setBadgeGravity(gravity: Int): Badge
    fun setBadgeTextSize(size: Float, isSpValue: Boolean): Badge
}
