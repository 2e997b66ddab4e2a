/*
 * Holds a name and an optional prob, defaulting to empty and -1.
 */
package com.quanorex.FennoDorAndroid.monetization

data class ActiveTypeModel(val name: String = "", val prob: Int? = -1)
