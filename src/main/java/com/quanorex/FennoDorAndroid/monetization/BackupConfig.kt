/*
 * Groups an AppConfig with the raw string and a key-value data map.
 */
package com.quanorex.FennoDorAndroid.monetization

class BackupConfig(val config: AppConfig, val raw: String, val data: Map<String, Any?>) {
}
