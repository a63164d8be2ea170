/*
 * Shows one internet speed result taken from the launching intent. It stores that result at the
 * front of the saved history and fills the speed, download, upload, delay, shake and loss views.
 * Nothing is filled if the extra is missing or has the wrong type, but the back and again buttons
 * still work. Again opens a new internet test and closes this page.
 */
package com.telberix.superwifi.ui.activity

import android.content.Context
import android.content.Intent
import com.android.lib_base.util.SpannableFormatter
import com.gyf.immersionbar.ImmersionBar
import com.telberix.superwifi.R
import com.telberix.superwifi.bean.SpeedResultInternetBean
import com.telberix.superwifi.databinding.ActivityInternetSpeedResultBinding
import com.telberix.superwifi.model.SpeedHistoryStore
import com.telberix.superwifi.util.SpeedFormatter
import com.dalvano.lib_business.base.view.BaseActivity
import ext.singleClick

class InternetSpeedResultActivity : BaseActivity<ActivityInternetSpeedResultBinding>() {


    companion object {
        @JvmStatic
        fun start(context: Context?, speedResultInternetBean: SpeedResultInternetBean) {
            // The key must match the one read in initView. The bean travels as a Serializable
            // extra.
            val intent = Intent(context ?: return, InternetSpeedResultActivity::class.java)
                .putExtra("EXTRA_SPEED_RESULT_INTERNET_BEAN", speedResultInternetBean)
            // A null context has already returned at the Intent line, so this call always has a
            // context.
            context?.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_internet_speed_result
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .titleBar(getBinding().topTitleLayout.titleBar)
            .statusBarDarkFont(false)
            .init()
    }

    var speedResult: SpeedResultInternetBean? = null

    override fun initView() {
        super.initView()


        // Any value that is not a SpeedResultInternetBean, null included, leaves speedResult null,
        // and the whole result block is then skipped.
        intent.getSerializableExtra("EXTRA_SPEED_RESULT_INTERNET_BEAN").also { serializable ->
            if (serializable is SpeedResultInternetBean) {
                speedResult = serializable
            }
        }

        getBinding().topTitleLayout.backButton.singleClick {
            finish()
        }

        speedResult?.let { bean ->
            // Newest result goes first in the history
            // The whole history is read, changed and written back. Inserting at index 0 keeps the
            // newest result first; a page re-created with the same result stores it once.
            val history = SpeedHistoryStore.getHistoryList()
            // The membership test relies on the bean's equals. A bean equal to an earlier entry is
            // not added again and is not moved to the front.
            if (bean !in history) history.add(0, bean)
            SpeedHistoryStore.saveAll(history)

            val formatter = SpeedFormatter.instance
            val textFormatter = SpannableFormatter.instance


            getBinding().topValue.text = formatter.formatSpeed(bean.velocity).toString()

            // Index 0 is taken as the number and index 1 as the unit. The unit goes into the
            // format text, and the number fills %s and gets the color and size.
            formatter.splitSize(bean.download, true).also { values ->
                getBinding().downloadValue.text = textFormatter.formatColored(
                    "%s ${values[1]}",
                    values[0].toString(),
                    R.color.color_316,
                    16,
                    0
                )
            }
            formatter.splitSize(bean.upload, true).also { values ->
                getBinding().uploadValue.text = textFormatter.formatColored(
                    "%s ${values[1]}",
                    values[0].toString(),
                    R.color.color_316,
                    16,
                    0
                )
            }


            getBinding().delayValue.text = textFormatter.formatColored("%s ms", bean.delay.toString(), R.color.white, 16, 0)
            getBinding().shakeValue.text = textFormatter.formatColored("%s ms", bean.shake.toString(), R.color.white, 16, 0)
            // The size span covers only the loss text, not the "%" sign. For a loss of "2.5", the
            // text is "2.5%" and the span covers indices 0 to 3.
            getBinding().lossValue.text = textFormatter.applySizeSpan("${bean.loss}%", 0, bean.loss.length, 16)


        }
        getBinding().againButton.singleClick {
            // Finishing here means the new test replaces this page instead of stacking on top of
            // it.
            SpeedTestingActivity.start(this@InternetSpeedResultActivity, "SPEED_TESTING_TYPE_INTERNET")
            finish()
        }

    }

}
