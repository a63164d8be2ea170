/*
 * Supplies the mine tab's screen: the base fragment inflates fragment_mine from getLayoutId, and
 * newInstance is a plain factory with no arguments.
 */
package com.telberix.superwifi.ui.fragment

import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.FragmentMineBinding
import com.dalvano.lib_business.base.view.BaseFragment

class MineFragment : BaseFragment<FragmentMineBinding>() {
    companion object {
        fun newInstance(): MineFragment = MineFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }
}
