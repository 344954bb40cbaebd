/*
 * Shows a storage permission dialog that reports either sure() or cancel() to an optional
 * listener. When code is 1, init replaces the title and message with instructions to enable
 * storage under the settings path. That path names the app using com.qq.e.R.string.app_name. Other
 * codes keep the layout's text.
 */
package com.ixnevik.adameg

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.app.ext.loadNative
import com.hbht.music.haiqu.R

class StoragePermissionDialog(context: Context, code: Int) : BaseDialog(context) {
    var tcontext: Context? = null
    var listener: OnSelectQuitListener? = null
    private val contentViewId = R.layout.ulas_vvqs_ymczaxa

    interface OnSelectQuitListener {
        fun sure()
        fun cancel()
    }


    var code = code

    init {
        this.tcontext = context
    }

    override fun init() {
        // Throws ClassCastException if the constructor received a non-Activity context.
        loadNative(tcontext as Activity, findViewById<FrameLayout>(R.id.yueg_jioqd_zslkqgn_rxmqsnm), 1)
        if (code == 1) {
            findViewById<TextView>(R.id.vuyqc_ddtriw_yzuxk).text = "无法使用存储权限"
            findViewById<TextView>(R.id.hhp_qnmypt_hepib).text =
                "在【设置】>【应用程序】>【${tcontext?.resources?.getString(com.qq.e.R.string.app_name)}】>【权限】>【存储】中启用存储权限";
        }

        // This button reports sure() and the other reports cancel(). Both dismiss afterward, so
        // one click fires at most one callback.
        findViewById<TextView>(R.id.pouq_fipy_oevvnn).setOnClickListener {
            listener?.sure()
            dismiss()
        }
        findViewById<TextView>(R.id.rtitr_aluncp_ddfmc_jiqu).setOnClickListener {
            listener?.cancel()
            dismiss()
        }

    }

    fun setOnSelectButtonListener(listener: OnSelectQuitListener?) {
        this.listener = listener
    }

    override fun setEnterAnim(): Void? {
        return null
    }

    override fun setExitAnim(): Void? {
        return null
    }

    override fun getContentViewId(): Int {
        return contentViewId
    }

    override fun setWidthScale(): Float {
        return 0.8f
    }
}
