/*
 * Plain mutable holder for app and device details. Every field stays null until it is assigned.
 */
package com.garlatro.android.data.models

class DataSharingModel {
    var appVersion: String? = null
    var manufacturer: String? = null
    var model: String? = null
    var os: String? = null
    var deviceId: String? = null
    var gcmToken: String? = null
    var osVersion: String? = null
}
