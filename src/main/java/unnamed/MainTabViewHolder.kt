/*
 * Holds a tab view's icon and title, each looked up once by id when the holder is built.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dalnonia.transfer.line.R

class MainTabViewHolder(tabView: View) {

    val iconView: ImageView = tabView.findViewById(R.id.iv_main_tab)
    val titleView: TextView = tabView.findViewById(R.id.tv_main_tab)
}
