/*
 * Shows an account cancellation dialog whose texts depend on step. When step is 1, it shows the
 * final "confirm cancellation" wording; any other value shows the cancellation notice. The agree
 * button calls onClickAgree and then dismisses, and the other button only dismisses. Callers
 * register the callback through setSurekListen, and an unset listener is skipped by the safe call.
 */
package com.ixnevik.adameg

import android.animation.AnimatorSet
import android.app.Activity
import android.content.Context
import android.text.Html
import android.widget.FrameLayout
import android.widget.TextView
import com.app.ext.click
import com.app.ext.loadNative
import com.hbht.music.haiqu.R

class CancelAccountDialog(context: Context,private var step:Int) : BaseDialog(context) {
    var onClickListen:OnClickListen? = null

    interface OnClickListen{
        fun onClickAgree()
    }

    fun setSurekListen(onClickListen:OnClickListen){
        this.onClickListen = onClickListen
    }

    override fun init() {
        // mcontext is inherited from BaseDialog. The cast throws unless it is an Activity.
        loadNative(mcontext as Activity,findViewById<FrameLayout>(R.id.yueg_jioqd_zslkqgn_rxmqsnm),1)
        if(step == 1){
            findViewById<TextView>(R.id.tcs_aojmj_xqwyrxa_trqehys).text = "确定"
            findViewById<TextView>(R.id.qjk_xmjrrdp_oierfp).text = "确认注销"
            // Html.fromHtml renders the font tag, so the phrase about fully deleting the user's
            // information appears in #FF3E3E red while the rest keeps the view's colour.
            findViewById<TextView>(R.id.ujlga_gufxv_dgiox).text = Html.fromHtml("我们将<font color=\"#FF3E3E\">彻底删除你的相关信息</font>，一旦删除将不可恢复，请确认是否注销")
        }else{
            findViewById<TextView>(R.id.tcs_aojmj_xqwyrxa_trqehys).text = "注销"
            findViewById<TextView>(R.id.qjk_xmjrrdp_oierfp).text = "注销提示"
            findViewById<TextView>(R.id.ujlga_gufxv_dgiox).text = Html.fromHtml("注销账号是<font color=\"#FF3E3E\">不可恢复的操作，</font>操作之前请确认与账号相关的服务均可进行妥善处理")
        }
        // The same view serves as both the step 1 and the other-step confirm button; only its
        // label changes, so onClickAgree fires from either stage.
        findViewById<TextView>(R.id.tcs_aojmj_xqwyrxa_trqehys).click {
            onClickListen?.onClickAgree()
            dismiss()

        }
        findViewById<TextView>(R.id.ivcwx_bpedhn_ftxout_niddm).click {
            dismiss()
        }
    }

    override fun setEnterAnim(): AnimatorSet? {
        return null
    }

    override fun setExitAnim(): AnimatorSet? {
        return null
    }

    override fun getContentViewId(): Int {
        return R.layout.awjyt_dwmc
    }

    override fun setWidthScale(): Float {
        return 0.8f
    }
}
