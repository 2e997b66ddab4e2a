package com.quanorex.FennoDorAndroid.support

/**
 * A file attached to a support request.
 */
class SupportAttachment(val filename: String, val data: ByteArray, val mimeType: String)
