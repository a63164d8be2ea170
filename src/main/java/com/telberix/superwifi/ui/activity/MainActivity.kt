/*
 * Hosts three tab fragments in one container and switches between them by hiding and showing, not
 * by replacing. initView first builds or recovers the fragments, adds any the fragment manager
 * does not already hold (tagged with their simple class name), then selects the FQ tab. Each
 * selection redraws the tab bar through updateTabs, which also re-binds the click listeners that
 * call selectTab again. It then hides every listed fragment and shows the chosen one. The fragment
 * list and lateinit fields are filled only in initFragments, so selectTab must not run before it.
 */
package com.telberix.superwifi.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.android.lib_base.util.ImageLoader
import com.android.lib_router.RouterCenter
import com.gyf.immersionbar.ImmersionBar
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.telberix.superwifi.R
import com.telberix.superwifi.databinding.ActivityMainBinding
import com.telberix.superwifi.ui.fragment.FQFragment
import com.telberix.superwifi.ui.fragment.MineFragment
import com.telberix.superwifi.ui.fragment.WifiToolFragment
import com.dalvano.lib_business.base.view.BaseActivity
import config.MainTab
import kotlin.jvm.JvmStatic

class MainActivity : BaseActivity<ActivityMainBinding>() {
    companion object {
        @JvmStatic
        fun launch(context: Context?) {
            // A null context returns here without starting anything, so the safe call on the next
            // line always sees a non-null context.
            val intent = Intent(context ?: return, MainActivity::class.java)
            context?.startActivity(intent)
        }
    }

    /**
     * Filled in initFragments in the order FQ, wifi, mine; hideAllFragments walks this list, so a
     * fragment missing from it is never hidden.
     */
    private val fragments = ArrayList<Fragment>()

    /**
     * commitAllowingStateLoss lets the switch commit even after the activity state is saved, at
     * the cost of that switch possibly not surviving a restore.
     */
    private fun showFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.show(fragment)
        transaction.commitAllowingStateLoss()
    }

    private fun hideAllFragments() {
        val transaction = supportFragmentManager.beginTransaction()
        for (fragment in fragments) {
            if (!fragment.isHidden) {
                transaction.hide(fragment)
            }
        }
        transaction.commitAllowingStateLoss()
    }

    /**
     * Locks on the activity instance. The hide transaction is committed before the show
     * transaction, so the chosen fragment ends up visible. A tab value that matches none of the
     * three leaves every fragment hidden.
     */
    @Synchronized
    fun selectTab(tab: Int) {
        updateTabs(tab)
        hideAllFragments()
        if (tab == MainTab.fqTab()) {
            showFragment(fqFragment)
        } else if (tab == MainTab.wifiTab()) {
            showFragment(wifiToolFragment)
        } else if (tab == MainTab.mineTab()) {
            showFragment(mineFragment)
        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).init()
    }

    override fun initView() {
        super.initView()
        initFragments()
        // Must come after initFragments, because selectTab reads the lateinit fragment fields.
        selectTab(MainTab.fqTab())
    }

    override fun restartApp() {
        RouterCenter.navigate("/app/WelcomeActivity")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * After the default back handling, a HOME intent sends the user to the launcher; any exception
     * from starting it is swallowed.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Skips fragments that are already added or whose tag the manager already holds, so a
     * re-created activity does not add a second copy.
     */
    fun addFragmentIfNeeded(fragment: Fragment, tag: String) {
        if (!fragment.isAdded && supportFragmentManager.findFragmentByTag(tag) == null) {
            val transaction = supportFragmentManager.beginTransaction()
            // Runs transactions queued by earlier calls before this add is queued.
            supportFragmentManager.executePendingTransactions()
            transaction.add(R.id.fl_fragment_layout, fragment, tag)
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Assigned only in initFragments; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fqFragment: FQFragment
    lateinit var wifiToolFragment: WifiToolFragment
    lateinit var mineFragment: MineFragment

    /**
     * Runs on every selection and sets the click listeners again each time.
     */
    fun updateTabs(tab: Int) {
        // Tab 1
        getBinding().tabFq?.let {
            setupTab(
                it.clContentLayout, it.ivTabImg, it.tvTabName,
                R.drawable.icon_main_tab_fq_selected, R.drawable.icon_main_tab_fq_normal,
                R.string.main_tab_name_fq,
                MainTab.fqTab(), tab
            )
        }

        // Tab 2
        getBinding().tabWifi?.let {
            // Unlike the other two tabs, the selected wifi tab hides its icon and label as
            // INVISIBLE, so they keep their space, and shows the separate wifiSelectedView instead
            // of a selected icon.
            if (MainTab.wifiTab() == tab) {
                getBinding().tabWifi.ivTabImg.visibility = View.INVISIBLE
                getBinding().tabWifi.tvTabName.visibility = View.INVISIBLE
                getBinding().wifiSelectedView.visibility = View.VISIBLE
            } else {
                getBinding().tabWifi.ivTabImg.visibility = View.VISIBLE
                getBinding().tabWifi.tvTabName.visibility = View.VISIBLE
                getBinding().wifiSelectedView.visibility = View.GONE
                ImageLoader.loadResource(
                    this,
                    R.drawable.icon_main_tab_wifi_normal,
                    getBinding().tabWifi.ivTabImg
                )
                getBinding().tabWifi.tvTabName.text = getString(R.string.main_tab_name_wifi)
                getBinding().tabWifi.tvTabName.setTextColor(resources.getColor(R.color.color_247))
            }
            it.clContentLayout.setOnClickListener {
                selectTab(MainTab.wifiTab())
            }
        }

        // Tab 3
        getBinding()?.tabMine?.let {
            setupTab(
                it.clContentLayout,
                it.ivTabImg,
                it.tvTabName,
                R.drawable.icon_main_tab_mine_selected,
                R.drawable.icon_main_tab_mine_normal,
                R.string.main_tab_name_mine,
                MainTab.mineTab(),
                tab
            )
        }
    }

    fun initFragments() {
        // restoredFragment looks each fragment up by the same simple-class-name tag used when
        // adding it, so a restored instance is reused rather than replaced by a new one.
        fqFragment = restoredFragment() ?: FQFragment.newInstance()
        wifiToolFragment = restoredFragment() ?: WifiToolFragment.newInstance()
        mineFragment = restoredFragment() ?: MineFragment.newInstance()
        fragments.add(fqFragment)
        fragments.add(wifiToolFragment)
        fragments.add(mineFragment)
        fragments.forEach {
            val tag = it::class.java.simpleName
            addFragmentIfNeeded(it, tag)
        }
    }

    // After re-creation the manager already holds the fragment under the tag addFragmentIfNeeded gave it.
    private inline fun <reified F : Fragment> restoredFragment(): F? =
        supportFragmentManager.findFragmentByTag(F::class.java.simpleName) as? F

    fun setupTab(
        contentLayout: ConstraintLayout,
        imageView: ImageView,
        view: TextView?,
        selectedIcon: Int,
        normalIcon: Int,
        titleRes: Int,
        tabId: Int,
        currentTab: Int
    ) {
        // For example, with tabId = mineTab and currentTab = fqTab, isSelected is false, so the
        // normal mine icon and color_247 text are used.
        val isSelected = (tabId == currentTab)
        val iconRes = if (isSelected) selectedIcon else normalIcon
        ImageLoader.loadResource(
            this,
            iconRes,
            imageView
        )
        // When the label view is null, only the text steps are skipped; the icon and click
        // listener are still set.
        view?.let {
            it.setText(titleRes)
            if (isSelected) {
                it.setTextColor(this.resources.getColor(R.color.color_315))
            } else {
                it.setTextColor(this.resources.getColor(R.color.color_247))
            }
        }
        contentLayout.setOnClickListener {
            selectTab(tabId)
        }
    }

    fun requestLocationPermission(block: () -> Unit) {
        val list = listOf<String>(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        XXPermissions.with(this).permission(list).request(PermissionCallback(block))
    }

    /**
     * block runs from both callbacks, so the caller continues whether the permissions were granted
     * or denied and has to check the result itself.
     */
    private class PermissionCallback(private val block: () -> Unit) : OnPermissionCallback {
        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
            block()
        }

        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
            block()
        }
    }

}
