/*
 * Hosts the two-tab home screen, swapping MainFragment and MineFragment into one container as tabs
 * are selected and restyling each tab's custom view. On creation it also shows a blocking policy
 * dialog while the stored policy status is 0, applies immersive styling and queries the active
 * subscription. A tab's index ties tabIcons, tabTitles and fragments together, so the three must
 * keep the same length and order.
 */
package com.dalnonia.transfer.line.main

import android.os.Bundle
import android.os.Process
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.mine.MineFragment
import kotlin.system.exitProcess
import unnamed.ImmersiveHelper
import unnamed.MainTabViewHolder
import unnamed.PolicyHelper
import unnamed.SiteUrls
import unnamed.SpanTextHelper
import unnamed.BillingManager
import unnamed.TextGradientHelper
import unnamed.WebLauncher

class MainActivity : BasePageActivity() {
    /**
     * Holds the time of the last back press in ms. Its starting value of 0 sends the first press
     * to the toast branch, since the current time minus 0 far exceeds 2000.
     */
    private var lastBackPressTime: Long = 0
    private val tabIcons = intArrayOf(
        R.drawable.tab_transfer_bg, R.drawable.tab_mine_bg
    )
    private val tabTitles = intArrayOf(R.string.transfer, R.string.mine)
    /**
     * These instances are created once per activity and reused, so switching tabs puts the same
     * fragment objects back into the container.
     */
    private val fragments = listOf(MainFragment(), MineFragment())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreenLayout()
        setStatusBarLightMode(true)
        setContentView(R.layout.activity_main)
        setupTabs()
        showPolicyDialog()
        ImmersiveHelper.applyImmersive(this, false)
        BillingManager.instance.queryActiveSubscription(this, "com_dalnonia_transfer_line_subscribe_year_2022_04_01_id", null)
    }

    private fun setupTabs() {
        val tabLayout = findViewById<TabLayout>(R.id.main_tab)
        // The listener is added before the tabs because TabLayout selects the first tab added when
        // none is selected, and that selection is what shows and styles the first fragment.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                updateTabStyle(tab!!, false)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragments[tab!!.position]).commit()
                updateTabStyle(tab, true)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

        })
        // The bound of 2 must equal the sizes of tabIcons, tabTitles and fragments, since a tab's
        // position indexes all three.
        for (i in 0 until 2) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(i)))
        }
    }

    private fun createTabView(i: Int): View {
        val view = LayoutInflater.from(this).inflate(R.layout.item_main_tab, null)
        val holder = MainTabViewHolder(view)
        holder.iconView.setImageResource(tabIcons[i])
        holder.titleView.text = getString(tabTitles[i])
        return view
    }

    private fun updateTabStyle(tab: TabLayout.Tab, isSelected: Boolean) {
        // Wraps the custom view built by createTabView to reach its icon and title again.
        val holder = MainTabViewHolder(tab.customView!!)
        holder.iconView.isSelected = isSelected
        if (isSelected) {
            TextGradientHelper.applyGradient(this, holder.titleView)
        } else {
            // A shader on the paint takes precedence over the text colour, so it is cleared before
            // the unselected colour can show.
            holder.titleView.paint.shader = null
            holder.titleView.setTextColor(resources.getColor(R.color.text_unselect))
        }
    }

    private fun showPolicyDialog() {
        if (PolicyHelper.getPolicyStatus(this) == 0) {
            val view = View.inflate(this, R.layout.dialog_policy, null)
            val policyDialog = BaseDialog.Builder(this).setView(view).build()
            val tvContent = view.findViewById<TextView>(R.id.tv_policy_content)
            val contentText = getString(R.string.policy_content)
            val policyText = getString(R.string.policy_text)
            val userAgreement = getString(R.string.user_agreement)
            val policyClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebLauncher.open(this@MainActivity, SiteUrls.getPrivacyUrl(this@MainActivity), policyText)
                }
            }
            val userClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebLauncher.open(this@MainActivity, SiteUrls.getTermsUrl(this@MainActivity), userAgreement)
                }
            }
            // Makes the policy and agreement titles inside the content text clickable; each span
            // opens its URL with that title passed to WebLauncher.
            SpanTextHelper.applySpans(
                this,
                contentText,
                arrayOf(policyText, userAgreement),
                arrayOf(policyClickableSpan, userClickableSpan),
                tvContent
            )
            view.findViewById<View>(R.id.tv_policy_disagree).setOnClickListener {
                policyDialog.dismiss()
                // Declining closes the dialog and this activity without recording agreement.
                finish()
            }
            view.findViewById<View>(R.id.tv_policy_agree).setOnClickListener {
                PolicyHelper.agreePolicy(this)
                policyDialog.dismiss()
            }
            // The dialog cannot be cancelled, so back presses and outside taps cannot skip the
            // choice.
            policyDialog.setCancelable(false)
            policyDialog.showDialog()
        }
    }

    // A second back press within two seconds kills the process
    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // For example, a press at 10,000 ms stores 10,000. A press at 11,500 is 1,500 ms later and
        // exits, while a press at 12,500 shows the toast again and stores 12,500.
        if (currentTime - lastBackPressTime <= 2000) {
            super.onBackPressed()
            Process.killProcess(Process.myPid())
            exitProcess(1)
        } else {
            showToastText(getString(R.string.click_to_exit))
            lastBackPressTime = currentTime
        }
    }
}
