/*
 * Receives either a BaseResult, possibly null, or an error code and message.
 */
package unnamed

import com.dalnonia.network.gson.BaseResult

interface ResultCallback {

    public fun onSuccess(baseResult: BaseResult?)

    public fun onError(code: Int, msg: String?)
}
