/*
 * Inflates the mine page and wires its rows. The about, feedback and redeem rows open activities
 * in this app, while the help and purchase rows open fixed web addresses through WebNavigator with
 * a page title. The check-update row calls UpdateChecker. A red marker view shows whether
 * UpdateChecker reports an available update.
 */
package com.dalnonia.transfer.line.mine

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.line.R
import unnamed.UpdateChecker
import unnamed.WebNavigator

class MineFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fmt_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<LinearLayout>(R.id.ll_about).setOnClickListener {
            startActivity(Intent(activity, AboutActivity::class.java))
        }
        view.findViewById<LinearLayout>(R.id.ll_help).setOnClickListener {
            WebNavigator.openUrl(
                requireContext(),
                "https://www.app-vendor.example/faq/transfer-line-from-android-to-iphone.html",
                getString(R.string.help)
            )
        }
        view.findViewById<LinearLayout>(R.id.ll_buy).setOnClickListener {
            WebNavigator.openUrl(
                requireContext(),
                "https://apis.app-vendor.example/v1/cart?s=1&g[101698]=1&currency=USD&lang=en",
                getString(R.string.pay_dialog_buy_now)
            )
        }
        view.findViewById<LinearLayout>(R.id.ll_redeem).setOnClickListener {
            startActivity(Intent(activity, RedeemCodeActivity::class.java))
        }
        view.findViewById<LinearLayout>(R.id.ll_feedback).setOnClickListener {
            startActivity(Intent(activity, FeedbackActivity::class.java))
        }
        view.findViewById<LinearLayout>(R.id.ll_check_update).setOnClickListener {
            UpdateChecker.checkForUpdate(activity, true)
        }
        //有更新的红点标识
        view.findViewById<View>(R.id.mine_update_red).visibility =
            if (UpdateChecker.hasUpdate()) View.VISIBLE else View.GONE
    }


}
