/*
 * Carries the privacy link, terms link and support email as read-only strings that default to
 * empty; the nested Builder collects them through chained setters, and build() passes them to the
 * constructor in that order.
 */
package com.quanorex.FennoDorAndroid.general.model

/*
 * The links to external sites
 */
class ExternalUrlConfig(
    val privacyLink:String = "",
    val termsAndConds:String = "",
    private val supportEmail:String = ""
) {

    /**
     * The email is private in the constructor, so this getter is its only outside read.
     */
    fun getEmail() = supportEmail

    class Builder(
        private var privacyLink:String = "",
        private var termsAndConds:String = "",
        private var supportEmail:String = ""
    ) {
        fun privacy(url:String): Builder {
            privacyLink = url
            return this
        }

        fun terms(url:String): Builder {
            termsAndConds = url
            return this
        }

        fun supportEmail(email:String): Builder {
            supportEmail = email
            return this
        }

        fun build():ExternalUrlConfig {
            return ExternalUrlConfig(privacyLink, termsAndConds, supportEmail)
        }
    }
}
