package com.dalnonia.network.gson

class BaseResult {

    private var msg: String? = null
    private var code: Int? = null
    private var status: Int? = null
    private var data: Any? = null

    /**
     * Either code or status equal to 200 counts as success.
     */
    val isSuccess: Boolean
        get() = (code != null && code == 200) || (status != null && status == 200)

}
