/*
 * Holds the user-property keys; each constant's name is the key that is sent.
 */
package com.quanorex.FennoDorAndroid.analytics

enum class UserPropertyKeys{
    cp_countryId,
    cp_preferred_language,
    cp_app_version,
    cp_is_premium,
    cp_version,
    cp_build
}
