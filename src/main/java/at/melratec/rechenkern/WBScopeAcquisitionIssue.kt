/*
 * Defines an exception carrying an issue code and a channel name; equals and hashCode use only
 * these two fields, so issues with the same code and channel compare equal.
 */
package at.melratec.rechenkern

class WBScopeAcquisitionIssue(val code: Code, val channel: String = "") : RuntimeException("$code $channel") {
    enum class Code {
        invalidConfiguration,
        invalidSamples,
        overflow,
        gap,
        unavailableChannel,
        contextChanged
    }

    override fun equals(other: Any?): Boolean {
        val value = other as? WBScopeAcquisitionIssue ?: return false
        return code == value.code && channel == value.channel
    }

    override fun hashCode(): Int {
        return 31 * code.hashCode() + channel.hashCode()
    }
}
