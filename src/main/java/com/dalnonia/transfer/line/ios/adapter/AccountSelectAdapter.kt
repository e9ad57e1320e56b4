/*
 * Binds account items into a single-choice list in which the selected row's icon gets the selected
 * state. Tapping a row records its position, tells the listener, and rebinds every row to move the
 * highlight.
 */
package com.dalnonia.transfer.line.ios.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalnonia.transfer.line.R
import unnamed.AccountItem

class AccountSelectAdapter(list: MutableList<AccountItem>) : BaseQuickAdapter<AccountItem, BaseViewHolder>(R.layout.item_account_select, list) {

    /**
     * The first row starts selected before any tap.
     */
    private var selectedPosition = 0

    private var selectListener: OnAccountSelectListener? = null

    interface OnAccountSelectListener {
        fun onAccountSelected(account: AccountItem)
    }

    fun setOnSelectListener(listener: OnAccountSelectListener) {
        this.selectListener = listener
    }

    override fun convert(helper: BaseViewHolder, account: AccountItem) {
        helper.getView<ImageView>(R.id.select_iv).isSelected = helper.adapterPosition == selectedPosition
        helper.setText(R.id.select_account_tv, account.getAccountName())

        helper.itemView.setOnClickListener {
            selectedPosition = helper.adapterPosition
            selectListener?.onAccountSelected(account)
            // A full refresh is needed so the previously selected row is rebound and loses its
            // selected state.
            notifyDataSetChanged()
        }
    }
}
