/*
 * Data holder for one media item: several paths, a hash, a type, and a copy state starting at 1.
 */
package com.dalnonia.transfer.line.ios.model

class MediaModel {
    val local_path: String? = null
    val ios_domain: String? = null
    val ios_relative_path: String? = null
    val android_path: String? = null
    var hash: String? = null
    var ios_type: Int? = null

    var copyState: Int? = 1
}
