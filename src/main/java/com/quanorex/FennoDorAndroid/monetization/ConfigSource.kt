package com.quanorex.FennoDorAndroid.monetization

/**
 * Where the effective AppConfig came from.
 */
internal enum class ConfigSource { firestore, cloudflare, cache, none }
